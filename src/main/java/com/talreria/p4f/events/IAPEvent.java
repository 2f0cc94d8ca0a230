/*
 * Adds revenue and currency, read from the event's payload object, to the token handling of
 * GeneralEvent, and attaches them when the event is tracked.
 */
package com.talreria.p4f.events;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.talreria.core.ext.AdjustService;
import com.talreria.core.tools.Log;

import org.json.simple.JSONObject;

public class IAPEvent extends GeneralEvent implements IEvent {

    private static final String TAG = IAPEvent.class.getSimpleName() + " [Adjust]";

    private double revenue;
    private String currency;

    IAPEvent(JSONObject eventData) {
        super(eventData);

        JSONObject payload = (JSONObject) eventData.get("payload");

        // Whole-number values are parsed as Long, fractional ones as Double
        revenue = ((Number)payload.get("revenue")).doubleValue();
        currency = (String)payload.get("currency");
    }

    @Override
    public void track () {
        if (AdjustService.isInitialized()) {
            AdjustEvent event = new AdjustEvent(adjustToken);
            // Revenue goes in as a double along with the currency string; for example, a payload
            // revenue of 5 parsed as Long 5 becomes 5.0.
            event.setRevenue(revenue, currency);
            Adjust.trackEvent(event);

            Log.d(TAG, "Adjust - IAP  event tracked. Token = " + adjustToken);
        }
    }
}
