package com.evnerel.sgp4f;

import android.util.Log;

import java.util.Observable;

public class P4fAndroidHelper
{

    private static P4fObservable p4fObservableObject;

    // Init underlying observable object.
    private static void InitObservableObject()
    {
        // Lazy creation without synchronization; callers are expected to use it from one thread.
        if ( p4fObservableObject == null )
        {
            p4fObservableObject = new P4fObservable();
        }
    }

    // Get Observable Object so it can be observed
    public static Observable GetObservableObject()
    {
        InitObservableObject();
        return p4fObservableObject;
    }

    // Notify observers with a name and an int value.
    public static void sendAndroidObservable( String observableName, int info )
    {
        InitObservableObject();

        // Observable only notifies after setChanged, so omitting this would deliver nothing.
        p4fObservableObject.setChanged();
        // Observers run synchronously on the caller's thread before the log line below.
        p4fObservableObject.notifyObservers( new P4fObservableInfo( observableName, info ) );
        Log.d( "sgp4f", "Sending Native Notification - Name: " + observableName + " response: " + info );
    }

    // Notify observers with a name and a string value.
    public static void sendAndroidObservable( String observableName, String info )
    {
        InitObservableObject();

        p4fObservableObject.setChanged();
        p4fObservableObject.notifyObservers( new P4fObservableInfo( observableName, info ) );
        Log.d( "sgp4f", "Sending Native Notification - Name: " + observableName + " response: " + info );
    }
}
