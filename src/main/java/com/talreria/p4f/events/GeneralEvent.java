/*
 * Holds the event_token from an event's JSON and reports a plain Adjust event with that token when
 * tracked.
 */
package com.talreria.p4f.events;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.talreria.core.ext.AdjustService;
import com.talreria.core.tools.Log;

import org.json.simple.JSONObject;

public class GeneralEvent implements IEvent {

    private static final String TAG = GeneralEvent.class.getSimpleName() + " [Adjust]";

    /**
     * Protected so IAPEvent can reuse the token that this constructor reads.
     */
    protected String adjustToken;
    GeneralEvent(JSONObject eventData) {
        adjustToken = (String)eventData.get("event_token");
    }

    @Override
    public void track () {
        // If Adjust is not initialized, the event is dropped with no retry and no log.
        if (AdjustService.isInitialized()) {
            AdjustEvent event = new AdjustEvent(adjustToken);
            Adjust.trackEvent(event);

            Log.d(TAG, "Adjust - General P4F event tracked. Token = " + adjustToken);
        }
    }
}
