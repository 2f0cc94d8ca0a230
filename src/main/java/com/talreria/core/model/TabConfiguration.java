/*
 * Holds one tab's display settings, built from a string-keyed data map whose nested Categories
 * list becomes CategoryConfiguration objects. Custom writeObject and readObject define a fixed
 * stream order: category count, each category, six strings, the boolean and the default content
 * key. The two methods must stay in step, field for field. Equality and hashing look only at
 * categories and key. The title color getters fall back to white when the stored value is empty,
 * and clearSpecificStyles clears those values so the fallback applies.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;
import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TabConfiguration implements Serializable {

    /**
     * Java serialization compares this value when reading a stream, so a changed write or read
     * order needs a new value.
     */
    private static final long serialVersionUID = -437531482269042192L;

    private String title;

    private String key;

    private String icon;

    private String iconHighlight;

    private boolean displayGroupNavigation;

    private String titleColor;

    private String titleHighlightColor;

    private ArrayList<CategoryConfiguration> categories;

    private String defaultContentKey;

    /**
     * Keys looked up in the map passed to the data constructor; a key missing from the map leaves
     * its field at whatever SafeCast returns for null.
     */
    private static final String DISPLAY_GROUP_NAVIGATION = "DisplayGroupNav";

    private static final String ICON = "Icon";

    private static final String ICON_HIGHLIGHT = "IconHighlight";

    private static final String TITLE = "Title";

    private static final String TITLE_COLOR = "TitleColor";

    private static final String TITLE_HIGHLIGHT_COLOR = "TitleHighlightColor";

    private static final String KEY = "Key";

    private static final String CATEGORIES = "Categories";

    private static final String DEFAULT_CONTENT_KEY = "DefaultContentKey";

    public TabConfiguration() {

    }

    /**
     * Reads each field by its key. IconHighlight gets icon as SafeCast's fallback argument, so a
     * tab without its own highlight icon can reuse the plain one.
     */
    @SuppressWarnings("unchecked")
    public TabConfiguration(Map<String, Object> data) {
        title = SafeCast.toString(data.get(TITLE));
        key = SafeCast.toString(data.get(KEY));
        icon = SafeCast.toString(data.get(ICON));
        displayGroupNavigation = SafeCast.toBool(data.get(DISPLAY_GROUP_NAVIGATION));
        iconHighlight = SafeCast.toString(data.get(ICON_HIGHLIGHT), icon);
        titleColor = SafeCast.toString(data.get(TITLE_COLOR));
        titleHighlightColor = SafeCast.toString(data.get(TITLE_HIGHLIGHT_COLOR));
        defaultContentKey = SafeCast.toString(data.get(DEFAULT_CONTENT_KEY));

        List<Map<String, Object>> catData = SafeCast.to(data.get(CATEGORIES));

        // The list is created even when Categories is absent, so objects built here never hold
        // null categories, only an empty list.
        categories = new ArrayList<CategoryConfiguration>();

        if(catData != null) {

            // Sizing the list to the input count up front avoids regrowth while adding.
            categories.ensureCapacity(catData.size());

            for (Map<String, Object> configurationDataMap : catData) {
                categories.add(new CategoryConfiguration(configurationDataMap));
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isDisplayGroupNavigation() {
        return displayGroupNavigation;
    }

    /**
     * Returns the live list, so a caller that changes it also changes what equals and hashCode
     * see.
     */
    public ArrayList<CategoryConfiguration> getCategories() {
        return categories;
    }

    public String getIconHighlight() {
        return iconHighlight;
    }

    public String getTitleColor() {
        // Null or empty, as judged by Utils.isEmpty, yields white; for example, after
        // clearSpecificStyles this returns "#ffffff".
        return Utils.isEmpty(titleColor) ? "#ffffff" : titleColor;
    }

    public String getTitleHighlightColor() {
        return Utils.isEmpty(titleHighlightColor) ? "#ffffff" : titleHighlightColor;
    }

    public String getDefaultContentKey() {
        return defaultContentKey;
    }

    /**
     * Clears only the two title colors; both getters then report the white default.
     */
    public void clearSpecificStyles() {
        titleColor = null;
        titleHighlightColor = null;
    }

    @SuppressWarnings("unused")
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // The category count goes first so readObject knows how many objects follow; categories
        // must be non-null at this point.
        oos.writeInt(categories.size());
        for(CategoryConfiguration cc: categories) {
            oos.writeObject(cc);
        }

        // A null string is written as "", so after a round trip it reads back as empty, not null.
        oos.writeUTF(Utils.getDefault(title));
        oos.writeUTF(Utils.getDefault(key));
        oos.writeUTF(Utils.getDefault(icon));
        oos.writeUTF(Utils.getDefault(iconHighlight));
        oos.writeUTF(Utils.getDefault(titleColor));
        oos.writeUTF(Utils.getDefault(titleHighlightColor));
        oos.writeBoolean(displayGroupNavigation);
        oos.writeUTF(defaultContentKey == null ? "" : defaultContentKey);

    }

    @SuppressWarnings("unused")
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {

        // Reads back in exactly the order writeObject wrote, since the stream carries no field
        // names.
        int size = ois.readInt();

        // The stored count sizes the list, so an empty tab reads back with an empty, non-null
        // list.
        categories = new ArrayList<CategoryConfiguration>(size);

        for(int i = 0; i < size; i++) {
            categories.add((CategoryConfiguration)ois.readObject());
        }

        title = ois.readUTF();
        key = ois.readUTF();
        icon = ois.readUTF();
        iconHighlight = ois.readUTF();
        titleColor = ois.readUTF();
        titleHighlightColor = ois.readUTF();
        displayGroupNavigation = ois.readBoolean();
        defaultContentKey = ois.readUTF();

    }

    /**
     * Uses the same two fields as equals, so two tabs with equal key and categories but different
     * titles hash alike and compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((categories == null) ? 0 : categories.hashCode());
        result = prime * result + ((key != null) ? key.hashCode() : 0);
        return result;
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object obj) {
        // A null key equals only another null key; categories follow the same rule and must also
        // compare equal element by element.
        if(this == obj) return true;
        if(obj == null) return false;
        if(getClass() != obj.getClass()) return false;

        TabConfiguration other = (TabConfiguration)obj;
        if(categories == null) {
            if(other.categories != null)
                return false;
        }
        else if(!categories.equals(other.categories))
            return false;

        if(key == null) {
            if(other.key != null)
                return false;
        }
        else if(!key.equals(other.key)) {
            return false;
        }

        return true;
    }
}
