/*
 * Holds one briefcase entry's group, title and background image source, built from a map or
 * written and read through its own serialize and deserialize pair.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * With no writeObject or readObject, standard serialization writes the three fields as usual.
 * serialize and deserialize are a separate explicit format that callers run on a stream
 * themselves.
 */
public class BriefcaseItem implements Serializable {
	private static final long serialVersionUID = 5154771761278428396L;

	private static final String GROUP = "Group";
	public static final String BRIEFCASE_GROUP_BOOKMARKS = "Bookmarks";
	public static final String BRIEFCASE_GROUP_NOTES = "Notes";
	public static final String BRIEFCASE_GROUP_PHOTOSHARE = "Photos";
	public static final String BRIEFCASE_GROUP_PASSKEYS = "Passkeys";
	public static final String BRIEFCASE_GROUP_NOTIFICATION = "NotificationCenter";
	public static final String BRIEFCASE_GROUP_DOCUMENTS = "Documents";

	public static final String BRIEFCASE_GROUP_APP_INFO = "AppInfo";

	private static final String TITLE = "Title";
	private static final String BACKGROUND_IMAGE_SRC = "BackgroundImageSrc";

	private String group;
	private String title;
	private String backgroundImageSrc;

	public BriefcaseItem() {
	}

	public BriefcaseItem(Map<String, Object> data) {
		group = SafeCast.toString(data.get(GROUP));
		title = SafeCast.toString(data.get(TITLE));
		backgroundImageSrc = SafeCast.toString(data.get(BACKGROUND_IMAGE_SRC));
	}

	public String getGroup() {
		return group;
	}

	public String getTitle() {
		return title;
	}

	public String getBackgroundImageSrc() {
		return backgroundImageSrc;
	}

	/**
	 * Each field must be non-null here, because writeUTF of a null string throws
	 * NullPointerException. deserialize reads the three strings back in this same order.
	 */
	public void serialize(ObjectOutputStream oos) throws IOException {
		oos.writeUTF(group);		
		oos.writeUTF(title);
		oos.writeUTF(backgroundImageSrc);
	}

	public static BriefcaseItem deserialize(ObjectInputStream ois)
			throws ClassNotFoundException, IOException {
		// Builds through the no-arg constructor and assigns the fields directly, so no SafeCast
		// conversion happens on this path.
		BriefcaseItem res = new BriefcaseItem();
		res.group = ois.readUTF();
		res.title = ois.readUTF();
		res.backgroundImageSrc = ois.readUTF();
		return res;
	}
}
