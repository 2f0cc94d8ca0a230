/*
 * Holds one content entry for a beacon, built from a string-keyed dictionary. It stores link and
 * message text, start and end times converted to getTime() milliseconds, an int time-of-day value
 * and a float priority. It also has a runtime displayed flag that starts false. It is not
 * Serializable, which fits BeaconConfiguration leaving its contents list out of the stream.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.util.Map;

public class BeaconContents {

	private static final String LINK = "Link";
	private static final String MESSAGE = "Message";
	private static final String START_DATE = "StartDate";
	private static final String END_DATE = "EndDate";
	private static final String TIME_OF_DAY = "TimeOfDay";
	private static final String PRIORITY = "Priority";
	public final static String TAG = BeaconContents.class.getName();
	
	
	private String link;
	private String message;
	private long startDate;
	private long endDate;
	private int timeOfDay;
	private float priority;
	private boolean isNotificationDisplayed;
	
	public BeaconContents(Map<String, Object> subDictionary){
		this.link  = SafeCast.toString(subDictionary.get(BeaconContents.LINK));
		this.message  = SafeCast.toString(subDictionary.get(BeaconContents.MESSAGE));
		
		// getTime() is called directly on the result, so the constructor needs SafeCast.toDate to
		// return a non-null value for both the start and end keys.
		this.startDate = SafeCast.toDate(subDictionary.get(BeaconContents.START_DATE)).getTime();
		
		this.endDate = SafeCast.toDate(subDictionary.get(BeaconContents.END_DATE)).getTime();

		this.timeOfDay = SafeCast.toInt(subDictionary.get(BeaconContents.TIME_OF_DAY));

		this.priority = SafeCast.toFloat(subDictionary.get(BeaconContents.PRIORITY));
		
		isNotificationDisplayed = false;
	}
	
	
	public String getLink() {
		return link;
	}


	public void setLink(String link) {
		this.link = link;
	}


	public String getMessage() {
		return message;
	}


	public void setMessage(String message) {
		this.message = message;
	}


	public long getStartDate() {
		return startDate;
	}


	public void setStartDate(long startDateTime) {
		this.startDate = startDateTime;
	}


	public long getEndDate() {
		return endDate;
	}


	public void setEndDate(long endDateTime) {
		this.endDate = endDateTime;
	}


	/**
	 * Widens the stored int to long; the setter takes an int, so the returned value always lies
	 * within int range.
	 */
	public long getTimeOfDay() {
		return timeOfDay;
	}


	public void setTimeOfDay(int timeOfDay) {
		this.timeOfDay = timeOfDay;
	}


	public float getPriority() {
		return priority;
	}


	public void setPriority(float priority) {
		this.priority = priority;
	}

	
	public boolean isNotificationDisplayed() {
		return isNotificationDisplayed;
	}

	public void setNotificationDisplayed(boolean isNotificationDisplayed) {
		this.isNotificationDisplayed = isNotificationDisplayed;
	}
}
