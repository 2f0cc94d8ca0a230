package com.evnerel.sgp4f;

public class P4fObservableInfo
{
    /**
     * Only one of observableInt or observableString is set, depending on the constructor used.
     */
    public String observableName;
    public int observableInt;
    public String observableString;

    //Create a structure which holds a name and an int.
    public P4fObservableInfo( String name, int info )
    {
        this.observableName = name;
        this.observableInt = info;
    }

    //Create a structure which holds a name and a string.
    public P4fObservableInfo( String name, String info )
    {
        this.observableName = name;
        this.observableString = info;
    }
}
