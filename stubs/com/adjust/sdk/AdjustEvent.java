// Stand-in for com.adjust.sdk.AdjustEvent (Adjust ad-attribution SDK, plain stand-in): an event
// token with an optional revenue and currency; the fields are public so a test can read what
// Adjust.trackedEvents holds.
package com.adjust.sdk;

public class AdjustEvent {

	public final String eventToken;
	public Double revenue;
	public String currency;

	public AdjustEvent(String eventToken) {
		this.eventToken = eventToken;
	}

	public void setRevenue(double revenue, String currency) {
		this.revenue = revenue;
		this.currency = currency;
	}
}
