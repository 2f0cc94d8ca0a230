/*
 * Describes how one category is displayed: a title, a key, a type string, display switches, table
 * opacities and notification settings. It can be built from a settings map, from a ContentHeader,
 * or from a bare key that sets the type to TYPE_LIST. Three switches are nullable Booleans that
 * the non-map constructors leave null. writeObject and readObject carry that null through the
 * stream with a presence flag before each value. Equality and hashing depend on the key alone, so
 * two configurations with the same key count as the same category in hashed collections.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;
import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class CategoryConfiguration implements Serializable {
	private static final long serialVersionUID = 1131087586169082073L;

	private static final String TITLE = "Title";
	private static final String KEY = "Key";
	private static final String TYPE = "Type";
	private static final String DISPLAY_COLLAPSE = "DisplayCollapse";
	private static final String DISPLAY_CELL_COUNT = "DisplayCellCount";
	private static final String DISPLAY_GROUP_NAVIGATION = "DisplayGroupNav";
	private static final String DISPLAY_HEADER_BAR = "DisplayHeaderBar";
	private static final String DISPLAY_SECTION_NAVIGATION = "DisplaySectionNav";
	private static final String NOTIFICATION_GROUP = "NotificationGroup";
	private static final String TABLE_CELL_OPACITY = "TableCellOpacity";
	private static final String TABLE_HEADER_OPACITY = "TableHeaderOpacity";
	private static final String NOTIFICATION_CADENCE = "NotificationCadence";

	public static final String TYPE_HTML = "Html";
	public static final String TYPE_LIST = "List";
	public static final String TYPE_GRID = "ListGrid";
	public static final String TYPE_GRID2 = "List:Grid";
	public static final String TYPE_MULTI_VIEW = "ListMultiView";
	public static final String TYPE_MAP = "Map";
	public static final String TYPE_METRO_LIST = "ListMetro";
	public static final String TYPE_METRO_LIST2 = "List:Metro";

	/**
	 * These initializers run only for the constructors, because Java deserialization skips them.
	 * readObject assigns these four values itself.
	 */
	private double tableCellOpacity = 0.0;
	private double tableHeaderOpacity = 0.0;
	private boolean notificationGroup = false;
	private int notificationCadence = 0;
	private String key;
	private String type;
	private String title;
	private boolean displayCollapse;
	private boolean displayCellCount;
	/**
	 * Nullable switches: the ContentHeader, key and no-arg constructors leave them null, and
	 * serialization keeps that null distinct from false.
	 */
	private Boolean displayGroupNav;
	private Boolean displayHeaderBar;
	private Boolean displaySectionNav;

	public CategoryConfiguration() {
	}

	/**
	 * Takes key, type and title from the header's cid, data type and title. Every display setting
	 * keeps its default, with the three Boolean switches left null.
	 */
	public CategoryConfiguration(ContentHeader contentHeader) {
		key = contentHeader.getCid();
		type = contentHeader.getContentDataType();
		title = contentHeader.getTitle();
	}

	/**
	 * Type defaults to TYPE_LIST here, while the title and every display setting keep their
	 * defaults.
	 */
	public CategoryConfiguration(String key) {
		this.key = key;
		type = TYPE_LIST;
	}

	public CategoryConfiguration(Map<String, Object> categoryConf) {
		// A key missing from the map gives categoryConf.get null, so the field takes whatever
		// SafeCast yields for null.
		title = SafeCast.toString(categoryConf.get(TITLE));
		key = SafeCast.toString(categoryConf.get(KEY));
		type = SafeCast.toString(categoryConf.get(TYPE));
		displayCollapse = SafeCast.toBool(categoryConf.get(DISPLAY_COLLAPSE));
		displayCellCount = SafeCast.toBool(categoryConf.get(DISPLAY_CELL_COUNT));
		displayGroupNav = SafeCast.toBool(categoryConf.get(DISPLAY_GROUP_NAVIGATION));
		displayHeaderBar = SafeCast.toBool(categoryConf.get(DISPLAY_HEADER_BAR));
		displaySectionNav = SafeCast.toBool(categoryConf.get(DISPLAY_SECTION_NAVIGATION));
		// The opacities are read as doubles, so a fractional map value such as 0.5 is kept.
		tableCellOpacity = SafeCast.toDouble(categoryConf.get(TABLE_CELL_OPACITY));
		tableHeaderOpacity = SafeCast.toDouble(categoryConf.get(TABLE_HEADER_OPACITY));
		notificationCadence = SafeCast.toInt(categoryConf.get(NOTIFICATION_CADENCE));
		notificationGroup = SafeCast.toBool(categoryConf.get(NOTIFICATION_GROUP));
	}

	public String getTitle() {
		return title;
	}

	public String getKey() {
		return key;
	}

	public String getType() {
		return type;
	}

	public boolean isDisplayCellCount() {
		return displayCellCount;
	}

	public boolean isDisplayCollapse() {
		return displayCollapse;
	}

	public Boolean getDisplayGroupNav() {
		return displayGroupNav;
	}

	public Boolean getDisplayHeaderBar() {
		return displayHeaderBar;
	}

	public Boolean getDisplaySectionNav() {
		return displaySectionNav;
	}

	public double getTableCellOpacity() {
		return tableCellOpacity;
	}

	public double getTableHeaderOpacity() {
		return tableHeaderOpacity;
	}

	public boolean isNotificationGroup() {
		return notificationGroup;
	}

	public int getNotificationCadence() {
		return notificationCadence;
	}

	/**
	 * There is no defaultWriteObject call, so this sequence is the whole stream format for the
	 * class, and readObject must read it in the same order.
	 */
	private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
		// A null string is written as "", so it reads back empty.
		oos.writeUTF(Utils.getDefault(title));
		oos.writeUTF(Utils.getDefault(key));
		oos.writeUTF(Utils.getDefault(type));
		oos.writeBoolean(displayCollapse);
		oos.writeBoolean(displayCellCount);

		// Each nullable Boolean is written as a presence flag, followed by its value only when
		// present. null writes one boolean (false), TRUE writes two (true, true), and FALSE writes
		// (true, false).
		if (displayGroupNav == null) {
			oos.writeBoolean(false);
		} else {
			oos.writeBoolean(true);
			oos.writeBoolean(displayGroupNav);
		}

		if (displayHeaderBar == null) {
			oos.writeBoolean(false);
		} else {
			oos.writeBoolean(true);
			oos.writeBoolean(displayHeaderBar);
		}

		if (displaySectionNav == null) {
			oos.writeBoolean(false);
		} else {
			oos.writeBoolean(true);
			oos.writeBoolean(displaySectionNav);
		}

		oos.writeDouble(tableCellOpacity);
		oos.writeDouble(tableHeaderOpacity);
		oos.writeBoolean(notificationGroup);
		oos.writeInt(notificationCadence);
	}

	private void readObject(java.io.ObjectInputStream ois) throws ClassNotFoundException, IOException {
		title = ois.readUTF();
		key = ois.readUTF();
		type = ois.readUTF();
		displayCollapse = ois.readBoolean();
		displayCellCount = ois.readBoolean();

		// The presence flag decides whether a value follows. On false nothing more is read for
		// this switch, and the field stays null, since deserialization runs no field initializers.
		if (ois.readBoolean())
			displayGroupNav = ois.readBoolean();

		if (ois.readBoolean())
			displayHeaderBar = ois.readBoolean();

		if (ois.readBoolean())
			displaySectionNav = ois.readBoolean();

		tableCellOpacity = ois.readDouble();
		tableHeaderOpacity = ois.readDouble();
		notificationGroup = ois.readBoolean();
		notificationCadence = ois.readInt();
	}

	/**
	 * Only key contributes, matching equals. A null key gives 31*1+0 = 31, and the key "a" gives
	 * 31*1+97 = 128.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	/**
	 * Two objects are equal when they have exactly the same class and their keys are equal or both
	 * null. Title, type and display settings are ignored, and getClass means a subclass instance
	 * never equals a plain CategoryConfiguration.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CategoryConfiguration other = (CategoryConfiguration) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}
}
