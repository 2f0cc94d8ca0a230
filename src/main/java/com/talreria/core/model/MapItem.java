package com.talreria.core.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * A single map entry (Map/<id>): the header of the item and where it is.
 *
 */
public class MapItem implements Serializable {

   /**
    * A stream written under a different serialVersionUID fails to deserialize into this class.
    */
   private static final long serialVersionUID = 4410856278519305157L;

   /**
    * Factory that lets generic loaders build a MapItem from a parsed data map.
    */
   public static final TransferrableObjectFactory<MapItem> FACTORY = new TransferrableObjectFactory<MapItem>() {
      @Override
      public MapItem createObject(HashMap<String, ?> data) {
         return new MapItem(data);
      }
   };

   private static final String CONTENT_HEADER = "ContentHeader";
   private static final String CONTENT_LOCATION = "ContentLocation";

   private ContentHeader contentHeader;
   private ContentLocation contentLocation;

   /**
    * Leaves both parts null; the map constructor and readObject fill them.
    */
   public MapItem() {
   }

   /**
    * Constructor for Deserializing json. Both dictionaries must be present.
    *
    * @param data
    */
   @SuppressWarnings("unchecked")
   public MapItem(Map<String, ?> data) {
      // A value under either key that is not a map fails here with ClassCastException.
      contentHeader = new ContentHeader((Map<String, ?>) data.get(CONTENT_HEADER));
      contentLocation = new ContentLocation((Map<String, ?>) data.get(CONTENT_LOCATION));
   }

   public ContentHeader getContentHeader() {
      return contentHeader;
   }

   public ContentLocation getContentLocation() {
      return contentLocation;
   }

   /**
    * The header is written before the location and read back in that order, so the two methods
    * must stay in step.
    */
   private void writeObject(ObjectOutputStream oos) throws IOException {
      contentHeader.serialize(oos);
      contentLocation.serialize(oos);
   }

   private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
      contentHeader = ContentHeader.deserialize(ois);
      contentLocation = ContentLocation.deserialize(ois);
   }
}
