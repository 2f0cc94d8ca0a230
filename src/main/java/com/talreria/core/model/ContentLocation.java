/*
 * Holds a map position, two delta values and a map view type for one content item, read from a
 * JSON map. serialize and deserialize stream the same five fields, in one order, when a caller
 * invokes them.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 *
 *
 * This is the location of a single ContentItem.
 *
 */
public class ContentLocation implements Serializable {
   private static final long serialVersionUID = -6197381581685914324L;
   private static final String LATITUDE = "Latitude";
   private static final String LONGITUDE = "Longitude";
   private static final String LATITUDE_DELTA = "LatitudeDelta";
   private static final String LONGITUDE_DELTA = "LongitudeDelta";
   private static final String MAP_VIEW_TYPE = "MapViewType";

   private double latitude;
   private double longitude;
   private double latitudeDelta;
   private double longitudeDelta;

   private String mapViewType;

   public ContentLocation() {}

   /**
    * Constructor for Deserializing json.
    *
    * @param map
    */
   public ContentLocation(Map<String, ?> map) {

      latitude = SafeCast.toDouble(map.get(LATITUDE));
      longitude = SafeCast.toDouble(map.get(LONGITUDE));

      latitudeDelta = SafeCast.toDouble(map.get(LATITUDE_DELTA));
      longitudeDelta = SafeCast.toDouble(map.get(LONGITUDE_DELTA));

      mapViewType = SafeCast.toString(map.get(MAP_VIEW_TYPE));
   }

   public double getLatitude() {
      return latitude;
   }

   public double getLongitude() {
      return longitude;
   }

   public double getLatitudeDelta() {
      return latitudeDelta;
   }

   public double getLongitudeDelta() {
      return longitudeDelta;
   }

   public String getMapViewType() {
      return mapViewType;
   }

   /**
    * Writes four doubles and then the view type string, in the order deserialize reads them. This
    * is not a writeObject hook, so default Java serialization of this class does not call it.
    */
   public void serialize(ObjectOutputStream oos) throws IOException {
      oos.writeDouble(latitude);
      oos.writeDouble(longitude);
      oos.writeDouble(latitudeDelta);
      oos.writeDouble(longitudeDelta);
      oos.writeUTF(mapViewType);
   }

   /**
    * Builds through the no-arg constructor and sets each field directly, matching serialize field
    * for field.
    */
   public static ContentLocation deserialize(ObjectInputStream ois) throws ClassNotFoundException, IOException {
      ContentLocation res = new ContentLocation();
      res.latitude = ois.readDouble();
      res.longitude = ois.readDouble();
      res.latitudeDelta = ois.readDouble();
      res.longitudeDelta = ois.readDouble();
      res.mapViewType = ois.readUTF();
      return res;
   }
}
