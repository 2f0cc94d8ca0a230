/*
 * Gathers a beacon setup read from one string-keyed map: a list of BeaconConfiguration objects, a
 * list of BeaconMonitoringConfiguration entries and a map file URL. FACTORY lets generic code
 * build it from a HashMap through the same map constructor. Custom writeObject and readObject give
 * each list a count-prefixed layout. Each element is written as a full object, so its own
 * serialization methods run.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;
import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Beacons implements Serializable {
	private static final long serialVersionUID = 516875411226367695L;

	/**
	 * Keys of the incoming map; the two list values are read as lists of maps.
	 */
	private static final String BEACONS = "MVBeacons";
	private static final String BEACON_NOTIFICATIONS = "MVBeaconRegionMonitoringItems";
	private static final String MAP_FILE_URL = "MVMapFileUrl";

	private ArrayList<BeaconConfiguration> beacons;
	private ArrayList<BeaconMonitoringConfiguration> beaconNotifications;
	private String mapFileUrl;

	public Beacons() {
	}

	public static final TransferrableObjectFactory<Beacons> FACTORY = new TransferrableObjectFactory<Beacons>() {

		@Override
		public Beacons createObject(HashMap<String, ?> map) {
			return new Beacons(map);
		}

	};

	public Beacons(Map<String, ?> data) {

		mapFileUrl = SafeCast.toString(data.get(MAP_FILE_URL));

		List<Map<String, Object>> beaconsList = SafeCast.to(data.get(BEACONS));
		// A missing list leaves the field null here, but after a serialization round trip it
		// becomes an empty list, because readObject creates both lists whatever the count.
		if (beaconsList != null) {
			beacons = new ArrayList<BeaconConfiguration>(beaconsList.size());

			for (Map<String, Object> mapBeacon : beaconsList) {
				beacons.add(new BeaconConfiguration(mapBeacon));
			}
		}

		List<Map<String, Object>> beaconNotificationsList = SafeCast.to(data.get(BEACON_NOTIFICATIONS));
		if (beaconNotificationsList != null) {
			beaconNotifications = new ArrayList<BeaconMonitoringConfiguration>(beaconNotificationsList.size());

			for (Map<String, Object> mapContent : beaconNotificationsList) {
				beaconNotifications.add(new BeaconMonitoringConfiguration(mapContent));
			}
		}

	}

	public ArrayList<BeaconConfiguration> getBeacons() {
		return this.beacons;
	}

	public String getMapFileUrl() {
		return this.mapFileUrl;
	}

	public ArrayList<BeaconMonitoringConfiguration> getBeaconNotifications() {
		return this.beaconNotifications;
	}

	/**
	 * Each list is written as an int count followed by that many objects, with the URL last.
	 * readObject depends on this count prefix. A null list is written as empty and a null URL
	 * as "".
	 */
	private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
		oos.writeInt(beacons == null ? 0 : beacons.size());
		for (final BeaconConfiguration bc: beacons == null ? new ArrayList<BeaconConfiguration>() : beacons) {
			// ObjectOutputStream writes a back-reference for an object already in the stream, so
			// an element that appears twice comes back as one shared instance.
			oos.writeObject(bc);
		}

		oos.writeInt(beaconNotifications == null ? 0 : beaconNotifications.size());
		for (final BeaconMonitoringConfiguration bc: beaconNotifications == null ? new ArrayList<BeaconMonitoringConfiguration>() : beaconNotifications) {
			oos.writeObject(bc);
		}

		oos.writeUTF(Utils.getDefault(mapFileUrl));
	}

	private void readObject(java.io.ObjectInputStream ois) throws ClassNotFoundException, IOException {
		// A negative count from a damaged stream makes the ArrayList constructor throw
		// IllegalArgumentException before any element is read.
		int beaconCount = ois.readInt();
		beacons = new ArrayList<BeaconConfiguration>(beaconCount);
		for (int i = 0; i < beaconCount; ++i) {
			// The cast throws ClassCastException if the stream holds a different type at this
			// position.
			beacons.add((BeaconConfiguration)ois.readObject());
		}

		int notificationCount = ois.readInt();
		beaconNotifications = new ArrayList<BeaconMonitoringConfiguration>(notificationCount);
		for (int i = 0; i < notificationCount; ++i) {
			beaconNotifications.add((BeaconMonitoringConfiguration)ois.readObject());
		}

		mapFileUrl = ois.readUTF();
	}

}
