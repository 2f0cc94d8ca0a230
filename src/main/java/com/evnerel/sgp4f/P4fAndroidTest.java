/*
 * Registers itself on the shared observable held by P4fAndroidHelper, then logs the name and int
 * value of each notification it receives.
 */
package com.evnerel.sgp4f;

import android.util.Log;

import java.util.Observable;
import java.util.Observer;

public class P4fAndroidTest implements Observer
{

    public void setup()
    {
        Log.d( "p4fAndroidHelper", "Setting up" );
        //Get the object to observe.

        Observable help = P4fAndroidHelper.GetObservableObject();

        //Set ourselves up to get change notifications.
        help.addObserver( this );
    }

    @Override
    public void update( Observable o, Object arg )
    {
        // Every notification sent through P4fAndroidHelper carries a P4fObservableInfo, so the
        // cast holds for those senders.
        P4fObservableInfo test = (P4fObservableInfo) arg;
        Log.d( "p4fAndroidHelper", "got notified: " + test.observableName + ": " + test.observableInt );
    }
}
