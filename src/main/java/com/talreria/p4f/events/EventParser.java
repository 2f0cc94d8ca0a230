/*
 * Turns a JSON string into an event chosen by its event_type field: general_event gives a
 * GeneralEvent, and iap_event gives an IAPEvent.
 */
package com.talreria.p4f.events;

import com.talreria.core.tools.Log;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class EventParser {

    private static final String TAG = EventParser.class.getSimpleName() + " [Adjust]";

    public static IEvent fromJson(String eventDataJson) {
        JSONParser parser = new JSONParser();

        try {
            JSONObject eventData = (JSONObject)parser.parse(eventDataJson);

            String type = (String)eventData.get("event_type");

            // Any other type is thrown as UnsupportedOperationException, so it shares the
            // catch-and-log path below.
            if (type.equals("general_event"))
                return new GeneralEvent(eventData);
            else if (type.equals("iap_event"))
                return new IAPEvent(eventData);
            else
                throw new UnsupportedOperationException("Unknown event type: " + type);
        } catch (ParseException e) {
            Log.w(TAG, "Adjust Event parse error", e);
        } catch (UnsupportedOperationException e) {
            Log.w(TAG, "Unknown event type", e);
        }

        // Callers get null on a parse error or an unknown type, never an exception for those two
        // cases.
        return null;
    }
}
