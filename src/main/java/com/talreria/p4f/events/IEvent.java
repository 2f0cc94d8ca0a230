/*
 * Common type for parsed events; track reports the event to Adjust.
 */
package com.talreria.p4f.events;

public interface IEvent {
    void track ();
}
