/*
 * Holds one beacon-monitoring entry: a primary beacon identity (UUID, major, minor) with a name, a
 * description, and a notification message and link. It also holds a secondary identity with its
 * own notification, enter and exit timeouts, and display intervals. The map constructor converts
 * each value with SafeCast and turns each map in the "Contents" list into a BeaconContents,
 * keeping list order. Getters and setters expose the fields, and isNotificationDisplayed is a
 * runtime flag that the map never supplies. Serialization skips default field writing: writeObject
 * and readObject exchange a fixed sequence of UTF strings and ints, which is what runs when
 * Beacons writes its notification list.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;
import com.talreria.core.tools.Log;
import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BeaconMonitoringConfiguration implements Serializable {

	/**
	 * Part of the class's stream identity: changing it makes data serialized under the old value
	 * fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -2660764111624351693L;
	private static final String TAG = BeaconMonitoringConfiguration.class.getSimpleName();

	/**
	 * Keys read by the map constructor through plain data.get calls, so each must match the
	 * incoming key exactly.
	 */
	private static final String BEACON_CONTENTS = "Contents";
	public static final String BEACON_TYPE = "Type";
	public static final String UUID = "UUID";
	public static final String MAJOR = "Major";
	public static final String MINOR = "Minor";
	public static final String NAME = "Name";
	public static final String DESCRIPTION = "Description";
	private static final String NOTIFICATION_LINK = "Link";
	private static final String NOTIFICATION_MESSAGE = "Message";
	
	public static final String SECONDARY_UUID = "SecondaryUUID";
	public static final String SECONDARY_MAJOR = "SecondaryMajor";
	public static final String SECONDARY_MINOR = "SecondaryMinor";
	private static final String SECONDARY_NOTIFICATION_LINK = "SecondaryLink";
	private static final String SECONDARY_NOTIFICATION_MESSAGE = "SecondaryMessage";
	private static final String SECONDARY_ENTER_TIMEOUT = "SecondaryEnterTimeout";
	private static final String SECONDARY_EXIT_TIMEOUT = "SecondaryExitTimeout";
	private static final String SECONDARY_ENTER_DISPLAY_INTERVAL = "SecondaryEnterDisplayInterval";
	private static final String SECONDARY_EXIT_DISPLAY_INTERVAL = "SecondaryExitDisplayInterval";

	private String uuid;
	private int major;
	private int minor;
	private String name;
	private String description;
	
	private String notificationLink;
	private String notificationMessage;
	/**
	 * Package-private, so other classes in this package can read or set it without going through
	 * the accessors.
	 */
	boolean isNotificationDisplayed;

	private String secUuid;
	private int secMajor;
	private int secMinor;
	private String secNotificationLink;
	private String secNotificationMessage;
	private int secEnterTimeout;
	private int secExitTimeout;
	private int secEnterDisplayInterval;
	private int secExitDisplayInterval;
	private ArrayList<BeaconContents> beaconContents;

	/**
	 * The unchecked cast lets SafeCast.to hand back the "Contents" value as a list of maps without
	 * checking element types. A non-map element then surfaces as ClassCastException when the loop
	 * assigns it.
	 */
	@SuppressWarnings("unchecked")
	public BeaconMonitoringConfiguration(Map<String, Object> data) {
		// A key missing from the map makes data.get return null, so the field takes whatever
		// SafeCast yields for null.
		uuid = SafeCast.toString(data.get(UUID));
		major = SafeCast.toInt(data.get(MAJOR));
		minor = SafeCast.toInt(data.get(MINOR));
		name = SafeCast.toString(data.get(NAME));
		description = SafeCast.toString(data.get(DESCRIPTION));
		notificationLink = SafeCast.toString(data.get(NOTIFICATION_LINK));
		notificationMessage = SafeCast.toString(data.get(NOTIFICATION_MESSAGE));

		secUuid = SafeCast.toString(data.get(SECONDARY_UUID));
		secMajor = SafeCast.toInt(data.get(SECONDARY_MAJOR));
		secMinor = SafeCast.toInt(data.get(SECONDARY_MINOR));
		secNotificationLink = SafeCast.toString(data.get(SECONDARY_NOTIFICATION_LINK));
		secNotificationMessage = SafeCast.toString(data.get(SECONDARY_NOTIFICATION_MESSAGE));
		secEnterTimeout = SafeCast.toInt(data.get(SECONDARY_ENTER_TIMEOUT));
		secExitTimeout = SafeCast.toInt(data.get(SECONDARY_EXIT_TIMEOUT));
		secEnterDisplayInterval = SafeCast.toInt(data.get(SECONDARY_ENTER_DISPLAY_INTERVAL));
		secExitDisplayInterval = SafeCast.toInt(data.get(SECONDARY_EXIT_DISPLAY_INTERVAL));

		// Set even though false is the field default, so every map-built entry starts with the
		// flag cleared.
		isNotificationDisplayed = false;

		List<Map<String, Object>> contentsList = SafeCast.to(data.get(BEACON_CONTENTS));
		// Without a "Contents" list, beaconContents stays null rather than empty, so users of
		// getBeaconContents must allow for null. An empty list gives an empty ArrayList.
		if (contentsList != null) {
			beaconContents = new ArrayList<BeaconContents>(contentsList.size());

			for (Map<String, Object> mapContents : contentsList) {
				beaconContents.add(new BeaconContents(mapContents));
			}
		}

	}
	
	public String getUuid() {
		return uuid;
	}
	
	public int getMajor() {
		return major;
	}
	
	public int getMinor() {
		return minor;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public void setMajor(int major) {
		this.major = major;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getNotificationLink() {
		return notificationLink;
	}

	public void setNotificationLink(String notificationLink) {
		this.notificationLink = notificationLink;
	}

	public String getNotificationMessage() {
		return notificationMessage;
	}

	public void setNotificationMessage(String notificationMessage) {
		this.notificationMessage = notificationMessage;
	}

	public boolean isNotificationDisplayed() {
		return isNotificationDisplayed;
	}

	public void setNotificationDisplayed(boolean isNotificationDisplayed) {
		this.isNotificationDisplayed = isNotificationDisplayed;
	}
	
	public String getSecUuid() {
		return secUuid;
	}

	public void setSecUuid(String uuid) {
		this.secUuid = uuid;
	}

	public int getSecMajor() {
		return secMajor;
	}

	public void setSecMajor(int major) {
		this.secMajor = major;
	}

	public int getSecMinor() {
		return secMinor;
	}

	public void setSecMinor(int minor) {
		this.secMinor = minor;
	}

	public String getSecNotificationLink() {
		return secNotificationLink;
	}

	public void setSecNotificationLink(String notificationLink) {
		this.secNotificationLink = notificationLink;
	}

	public String getSecNotificationMessage() {
		return secNotificationMessage;
	}

	public void setSecNotificationMessage(String notificationMessage) {
		this.secNotificationMessage = notificationMessage;
	}

	public int getSecEnterTimeout() {
		return secEnterTimeout;
	}

	public void setSecEnterTimeout(int enterTimeout) {
		this.secEnterTimeout = enterTimeout;
	}

	public int getSecExitTimeout() {
		return secExitTimeout;
	}

	public void setSecExitTimeout(int exitTimeout) {
		this.secExitTimeout = exitTimeout;
	}

	public int getSecEnterDisplayInterval() {
		return secEnterDisplayInterval;
	}
	
	public void setSecEnterDisplayInterval(int intervalInSeconds) {
		this.secEnterDisplayInterval = intervalInSeconds;
	}
	
	public int getSecExitDisplayInterval() {
		return secExitDisplayInterval;
	}
	
	public void setSecExitDisplayInterval(int intervalInSeconds) {
		this.secExitDisplayInterval = intervalInSeconds;
	}

	/**
	 * Returns the field itself, not a copy, so changes made through the returned list change this
	 * configuration.
	 */
	public ArrayList<BeaconContents> getBeaconContents() {
		return this.beaconContents;
	}
	
	public void setBeaconContents(ArrayList<BeaconContents> beaconContents) {
		this.beaconContents = beaconContents;
	}
	
	/**
	 * Leaves the strings and beaconContents null, the ints zero and the flag false.
	 */
	public BeaconMonitoringConfiguration() {

	}

	/**
	 * The write order here is the stream format, and readObject must read fields in exactly this
	 * order. beaconContents and isNotificationDisplayed are not written, so after deserialization
	 * they are null and false. A null string is written as "", so it reads back empty. A failed
	 * write or read reaches the caller.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// writeUTF stores each string as modified UTF-8 behind a two-byte length. A string whose
		// encoding exceeds 65535 bytes throws UTFDataFormatException and stops the write partway
		// through the sequence.
		try {
			oos.writeUTF(Utils.getDefault(uuid));
			oos.writeInt(major);
			oos.writeInt(minor);
			oos.writeUTF(Utils.getDefault(name));
			oos.writeUTF(Utils.getDefault(description));
			oos.writeUTF(Utils.getDefault(notificationLink));
			oos.writeUTF(Utils.getDefault(notificationMessage));
			oos.writeUTF(Utils.getDefault(secUuid));
			oos.writeInt(secMajor);
			oos.writeInt(secMinor);
			oos.writeUTF(Utils.getDefault(secNotificationLink));
			oos.writeUTF(Utils.getDefault(secNotificationMessage));
			oos.writeInt(secEnterTimeout);
			oos.writeInt(secExitTimeout);
			oos.writeInt(secEnterDisplayInterval);
			oos.writeInt(secExitDisplayInterval);
		} catch (Exception exception) {
			// The try block throws only IOException, so rethrowing the caught Exception still fits
			// the declared throws clause. The log line is the only added effect.
			Log.d(TAG, "writeObject() failed.");
			throw exception;
		}
	}

	/**
	 * Reads the sixteen values back in written order, and readUTF never returns null, so every
	 * string field is non-null afterwards. A stream that ends early throws EOFException, leaving
	 * the fields after that point unset.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		try {	
			uuid = ois.readUTF();
			major = ois.readInt();
			minor = ois.readInt();
			name = ois.readUTF();
			description = ois.readUTF();
			notificationLink = ois.readUTF();
			notificationMessage = ois.readUTF();
			secUuid = ois.readUTF();
			secMajor = ois.readInt();
			secMinor = ois.readInt();
			secNotificationLink = ois.readUTF();
			secNotificationMessage = ois.readUTF();
			secEnterTimeout = ois.readInt();
			secExitTimeout = ois.readInt();
			secEnterDisplayInterval = ois.readInt();
			secExitDisplayInterval = ois.readInt();
		}
		catch (Exception e) {
			Log.d(TAG, "readObject() failed.");
			throw e;
		}
	}
}
