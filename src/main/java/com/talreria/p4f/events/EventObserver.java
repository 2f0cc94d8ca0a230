/*
 * Listens on the shared P4fAndroidHelper observable and turns notifications named
 * AdjustSDKObserver into tracked events. The string payload is parsed by EventParser, and the
 * resulting GeneralEvent or IAPEvent reports itself to Adjust. Notifications with any other name
 * are only logged.
 */
package com.talreria.p4f.events;

import com.talreria.core.tools.Log;
import com.evnerel.sgp4f.P4fAndroidHelper;
import com.evnerel.sgp4f.P4fObservableInfo;

import java.util.Observable;
import java.util.Observer;

public class EventObserver implements Observer {

    private static final String FILTER = "AdjustSDKObserver";

    private static final String TAG = EventObserver.class.getSimpleName() + " [Adjust]";

    public void setup() {
        Log.d(TAG, "EventObserver.setup() called to observe Adjust Play4Fun events.");

        // Registers on the shared observable; Observable ignores duplicates, and any two
        // EventObservers are equal, so a second setup adds no second observer.
        P4fAndroidHelper.GetObservableObject().addObserver(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventObserver;
    }

    /**
     * Keeps hashCode consistent with equals, since all instances share the class's hash.
     */
    @Override
    public int hashCode() {
        return EventObserver.class.hashCode();
    }

    @Override
    public void update(Observable o, Object data) {
        P4fObservableInfo p4fData = (P4fObservableInfo) data;
        Log.d(TAG, "Play4Fun EventObserver updated with: " + p4fData.observableName);

        if (p4fData.observableName.equals(FILTER)) {
            // Only the string form of a notification fills observableString; the int form leaves
            // it null.
            String eventData = p4fData.observableString;

            IEvent event = EventParser.fromJson(eventData);
            // fromJson returns null for unparsable JSON or an unknown event_type, so those
            // notifications are dropped after being logged there.
            if (event != null) event.track();
        }
    }
}
