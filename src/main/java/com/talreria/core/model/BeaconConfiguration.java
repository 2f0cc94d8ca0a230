/*
 * Holds one beacon's settings: a primary identity (uuid, major, minor), radius, coordinates kept
 * as strings, type, name, description, map position, a content id and extended attributes. It also
 * holds a secondary identity with its own notification text and four timing ints. The map
 * constructor fills all fields except pin, the displayed flag and beaconContents, reading each
 * from a string key declared below and converting it through SafeCast. The no-arg constructor and
 * the setters build an instance by hand. Java serialization is replaced by writeObject and
 * readObject, which must stay in lockstep, handling the same fields in the same order with
 * matching write and read calls.
 */
package com.talreria.core.model;

import android.widget.ImageView;

import com.talreria.core.Utils;
import com.talreria.core.tools.Log;
import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class BeaconConfiguration implements Serializable {
	/**
	 * Stored with each serialized object; changing it makes streams written earlier fail to read
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = -2660764111624351693L;
	private static final String TAG = BeaconConfiguration.class.getSimpleName();
	
	/**
	 * Dictionary keys read by the map constructor; the public ones are also visible to other
	 * classes.
	 */
	public static final String UUID = "UUID";
	public static final String MAJOR = "Major";
	public static final String MINOR = "Minor";
	private static final String RADIUS = "Radius";
	public static final String LATITUDE = "Latitude";
	public static final String LONGITUDE = "Longitude";
	public static final String BEACON_TYPE = "Type";
	public static final String NAME = "Name";
	public static final String DESCRIPTION = "Description";
	private static final String MAP_COORDINATE_X = "CoordinateX";
	private static final String MAP_COORDINATE_Y = "CoordinateY";
	private static final String CID = "ContentEntryCID";
	private static final String BEACON_CONTENTS = "Contents";
	private static final String EXTENDED_ATTRS =  "ExtendedAttributes";

	/**
	 * Primary notification keys; the secondary keys below use the same names with a Secondary
	 * prefix.
	 */
	private static final String NOTIFICATION_LINK =  "Link";
	private static final String NOTIFICATION_MESSAGE =  "Message";
	
	public static final String SECONDARY_UUID = "SecondaryUUID";
	public static final String SECONDARY_MAJOR = "SecondaryMajor";
	public static final String SECONDARY_MINOR = "SecondaryMinor";
	private static final String SECONDARY_ENTER_TIMEOUT =  "SecondaryEnterTimeout";
	private static final String SECONDARY_EXIT_TIMEOUT =  "SecondaryExitTimeout";
	private static final String SECONDARY_ENTER_DISPLAY_INTERVAL =  "SecondaryEnterDisplayInterval";
	private static final String SECONDARY_EXIT_DISPLAY_INTERVAL =  "SecondaryExitDisplayInterval";
	private static final String SECONDARY_NOTIFICATION_LINK =  "SecondaryLink";
	private static final String SECONDARY_NOTIFICATION_MESSAGE =  "SecondaryMessage";
	
	/**
	 * A view reference set only through setPin; writeObject skips it, so a deserialized object has
	 * null here.
	 */
	private ImageView pin;
	private String uuid;
	private int major;
	private int minor;
	private int radius;
	/**
	 * Coordinates stay as the strings received, with no numeric parsing or range check in this
	 * class.
	 */
	private String lattitude;
	private String longitude;
	private String beaconType; 
	private String name;
	private String description;
	/**
	 * Zero when built by the no-arg constructor; the map constructor replaces these with
	 * SafeCast.toInt of their entries.
	 */
	private int mapCoordinateX = 0;
	private int mapCoordinateY = 0;
	private String cid;
	private String extendedAttributes;
	
	private String notificationLink;
	private String notificationMessage;
	
	/**
	 * Secondary identity and notification, read from the Secondary* keys and written after all
	 * primary fields in the stream.
	 */
	private String secUuid;
	private int secMajor;
	private int secMinor;
	private String secNotificationLink;
	private String secNotificationMessage;
	
	/**
	 * Raw ints from SafeCast.toInt, with no unit conversion or range check here; they are
	 * serialized as the last four ints of the stream.
	 */
	private int secEnterTimeout;
	private int secExitTimeout;
	private int secEnterDisplayInterval;
	private int secExitDisplayInterval;
	
	/**
	 * Package-private runtime flag that is not serialized; field initializers do not run on
	 * deserialization, so it comes back as the boolean default, false.
	 */
	boolean isNotificationDisplayed =  false;
	
	/**
	 * Left out of the custom stream like pin, so it is null after deserialization.
	 */
	private ArrayList<BeaconContents> beaconContents;
	
	/**
	 * Leaves strings null and numeric fields zero until setters fill them.
	 */
	public BeaconConfiguration(){
		
	}
	
	/**
	 * Each field comes from one dictionary key through SafeCast, so what a missing or mistyped
	 * entry turns into is decided there; a null map throws NullPointerException at the first get.
	 */
	public BeaconConfiguration(Map<String, Object> subDictionary){
		this.uuid  = SafeCast.toString(subDictionary.get(BeaconConfiguration.UUID));
		this.major  = SafeCast.toInt(subDictionary.get(BeaconConfiguration.MAJOR));
		this.minor  = SafeCast.toInt(subDictionary.get(BeaconConfiguration.MINOR));
		this.lattitude = SafeCast.toString(subDictionary.get(BeaconConfiguration.LATITUDE));
		this.longitude = SafeCast.toString(subDictionary.get(BeaconConfiguration.LONGITUDE));
		this.beaconType  = SafeCast.toString(subDictionary.get(BeaconConfiguration.BEACON_TYPE));
		this.name = SafeCast.toString(subDictionary.get(BeaconConfiguration.NAME));
		this.description = SafeCast.toString(subDictionary.get(BeaconConfiguration.DESCRIPTION));
		this.mapCoordinateX = SafeCast.toInt(subDictionary.get(BeaconConfiguration.MAP_COORDINATE_X));
		this.mapCoordinateY = SafeCast.toInt(subDictionary.get(BeaconConfiguration.MAP_COORDINATE_Y));
		this.cid = SafeCast.toString(subDictionary.get(BeaconConfiguration.CID));
		// Radius is read here, although the stream writes it right after minor; the order of
		// assignments in this constructor does not matter, but the order in the stream does.
		this.radius = SafeCast.toInt(subDictionary.get(BeaconConfiguration.RADIUS));
		this.extendedAttributes = SafeCast.toString(subDictionary.get(BeaconConfiguration.EXTENDED_ATTRS));
		
		this.notificationLink = SafeCast.toString(subDictionary.get(BeaconConfiguration.NOTIFICATION_LINK));
		this.notificationMessage = SafeCast.toString(subDictionary.get(BeaconConfiguration.NOTIFICATION_MESSAGE));
		
		this.secUuid = SafeCast.toString(subDictionary.get(BeaconConfiguration.SECONDARY_UUID));
		this.secMajor = SafeCast.toInt(subDictionary.get(BeaconConfiguration.SECONDARY_MAJOR));
		this.secMinor = SafeCast.toInt(subDictionary.get(BeaconConfiguration.SECONDARY_MINOR) );
		this.secNotificationLink = SafeCast.toString(subDictionary.get(BeaconConfiguration.SECONDARY_NOTIFICATION_LINK));
		this.secNotificationMessage = SafeCast.toString(subDictionary.get(BeaconConfiguration.SECONDARY_NOTIFICATION_MESSAGE));
		this.secEnterTimeout = SafeCast.toInt(subDictionary.get(BeaconConfiguration.SECONDARY_ENTER_TIMEOUT));
		this.secExitTimeout = SafeCast.toInt(subDictionary.get(BeaconConfiguration.SECONDARY_EXIT_TIMEOUT));
		this.secEnterDisplayInterval = SafeCast.toInt(subDictionary.get(BeaconConfiguration.SECONDARY_ENTER_DISPLAY_INTERVAL));
		this.secExitDisplayInterval = SafeCast.toInt(subDictionary.get(BeaconConfiguration.SECONDARY_EXIT_DISPLAY_INTERVAL));

	}
	
	/**
	 * Accessors below store and return values as given, with no validation; getPin hands back the
	 * same view object it holds.
	 */
	public String getUuid() {
		return uuid;
	}
	public int getMajor() {
		return major;
	}
	public int getMinor() {
		return minor;
	}
	public String getLattitude() {
		return lattitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public String getBeaconType() {
		return beaconType;
	}
	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public int getMapCoordinateX() {
		return mapCoordinateX;
	}
	public int getMapCoordinateY() {
		return mapCoordinateY;
	}
	public String getCid() {
		return cid;
	}

	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * @param major the major to set
	 */
	public void setMajor(int major) {
		this.major = major;
	}

	/**
	 * @param minor the minor to set
	 */
	public void setMinor(int minor) {
		this.minor = minor;
	}

	/**
	 * @return the pin
	 */
	public ImageView getPin() {
		return pin;
	}

	/**
	 * @param pin the pin to set
	 */
	public void setPin(ImageView pin) {
		this.pin = pin;
	}

	/**
	 * @param mapCoordinateX the mapCoordinateX to set
	 */
	public void setMapCoordinateX(int mapCoordinateX) {
		this.mapCoordinateX = mapCoordinateX;
	}

	/**
	 * @param mapCoordinateY the mapCoordinateY to set
	 */
	public void setMapCoordinateY(int mapCoordinateY) {
		this.mapCoordinateY = mapCoordinateY;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	/**
	 * @param lattitude the lattitude to set
	 */
	public void setLattitude(String lattitude) {
		this.lattitude = lattitude;
	}

	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	/**
	 * @param beaconType the beaconType to set
	 */
	public void setBeaconType(String beaconType) {
		this.beaconType = beaconType;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param cid the cid to set
	 */
	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getExtendedAttributes() {
		return extendedAttributes;
	}

	public void setExtendedAttributes(String extendedAttributes) {
		this.extendedAttributes = extendedAttributes;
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

	/**
	 * Reports the runtime flag; a deserialized object reports false until
	 * setNotificationDisplayed(true) is called.
	 */
	public boolean isNotificationDisplayed() {
		return isNotificationDisplayed;
	}

	public void setNotificationDisplayed(boolean isNotificationDisplayed) {
		this.isNotificationDisplayed = isNotificationDisplayed;
	}

	public String getSecUuid() {
		return secUuid;
	}

	public void setSecUuid(String secUuid) {
		this.secUuid = secUuid;
	}

	public int getSecMajor() {
		return secMajor;
	}

	public void setSecMajor(int secMajor) {
		this.secMajor = secMajor;
	}

	public int getSecMinor() {
		return secMinor;
	}

	public void setSecMinor(int secMinor) {
		this.secMinor = secMinor;
	}

	public String getSecNotificationLink() {
		return secNotificationLink;
	}

	public void setSecNotificationLink(String secNotificationLink) {
		this.secNotificationLink = secNotificationLink;
	}

	public String getSecNotificationMessage() {
		return secNotificationMessage;
	}

	public void setSecNotificationMessage(String secNotificationMessage) {
		this.secNotificationMessage = secNotificationMessage;
	}

	public int getSecEnterTimeout() {
		return secEnterTimeout;
	}

	public void setSecEnterTimeout(int secEnterTimeout) {
		this.secEnterTimeout = secEnterTimeout;
	}

	public int getSecExitTimeout() {
		return secExitTimeout;
	}

	public void setSecExitTimeout(int secExitTimeout) {
		this.secExitTimeout = secExitTimeout;
	}

	public int getSecEnterDisplayInterval() {
		return secEnterDisplayInterval;
	}

	public void setSecEnterDisplayInterval(int secEnterDisplayInterval) {
		this.secEnterDisplayInterval = secEnterDisplayInterval;
	}

	public int getSecExitDisplayInterval() {
		return secExitDisplayInterval;
	}

	public void setSecExitDisplayInterval(int secExitDisplayInterval) {
		this.secExitDisplayInterval = secExitDisplayInterval;
	}
	
	// Custom serialization; the pin view and contents list are not written. A null string is
	// written as "", so it reads back empty; a failed write reaches the caller.
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// This order is the wire format: radius follows minor even though the map constructor
		// reads it later, and readObject must consume exactly this sequence or later values shift
		// into the wrong fields.
		try {
			// writeUTF emits a two-byte length followed by modified UTF-8 bytes, so an empty uuid
			// takes 2 bytes and each writeInt takes 4; a string over 65535 encoded bytes makes
			// writeUTF throw UTFDataFormatException.
			oos.writeUTF(Utils.getDefault(uuid));
			oos.writeInt(major);
			oos.writeInt(minor);
			oos.writeInt(radius);
			oos.writeUTF(Utils.getDefault(lattitude));
			oos.writeUTF(Utils.getDefault(longitude));
			oos.writeUTF(Utils.getDefault(beaconType));
			oos.writeUTF(Utils.getDefault(name));
			oos.writeUTF(Utils.getDefault(description));
			oos.writeInt(mapCoordinateX);
			oos.writeInt(mapCoordinateY);
			oos.writeUTF(Utils.getDefault(cid));
			oos.writeUTF(Utils.getDefault(extendedAttributes));
			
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
		} catch (Exception e) {
			Log.d(TAG, "writeObject() failed.");
			// The rethrow fits the throws IOException clause because the try body can throw only
			// IOException and unchecked exceptions.
			throw e;
		}

	}

	/**
	 * Mirrors writeObject field by field. If reading fails partway, the error is logged and
	 * reaches the caller.
	 */
	private void readObject(ObjectInputStream ois) throws IOException {
		// Fields not read here keep their JVM defaults, because no constructor of this class runs
		// during deserialization: pin and beaconContents are null and the displayed flag is false.
		try {
			// A null written as "" reads back as "", so code that checks a round-tripped object
			// for null must also check for empty.
			uuid = ois.readUTF();
			major = ois.readInt();
			minor = ois.readInt();
			// Radius must be the third int, as in writeObject; if it were moved below the strings,
			// readUTF at lattitude would take the first two bytes of radius as a string length.
			radius = ois.readInt();
			lattitude = ois.readUTF();
			longitude = ois.readUTF();
			beaconType = ois.readUTF();
			name = ois.readUTF();
			description = ois.readUTF();
			mapCoordinateX = ois.readInt();
			mapCoordinateY = ois.readInt();
			cid = ois.readUTF();
			extendedAttributes = ois.readUTF();
			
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
		} catch (Exception e) {
			Log.d(TAG, "readObject failed.");
			// The log only says that the read failed; the original exception reaches the caller
			// unchanged.
			throw e;
		}
	}
}
