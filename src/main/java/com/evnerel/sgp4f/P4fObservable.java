package com.evnerel.sgp4f;

import java.util.Observable;

public class P4fObservable extends Observable
{
    // Made public so the helper can mark the observable as changed.
    @Override
    public void setChanged()
    {
        super.setChanged();
    }
}
