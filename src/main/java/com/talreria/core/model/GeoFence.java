/*
 * Holds a latitude, a longitude and a radius value read from a JSON map, with setters for all
 * three. serialize and deserialize stream the three fields in a fixed order when called
 * explicitly.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class GeoFence implements Serializable {

   private static final long serialVersionUID = -1233249105243592926L;

   private static final String LATITUDE = "Latitude";
   private static final String LONGITUDE = "Longitude";
   private static final String ZOOM_RADIUS = "ZoomRadius";

   private double latitude;
   private double longitude;
   /**
    * Kept as a long, unlike the two double coordinates.
    */
   private long zoomRadius;

   public GeoFence() {
   }

   public GeoFence(Map<String, Object> data) {

      latitude = SafeCast.toDouble(data.get(LATITUDE));
      longitude = SafeCast.toDouble(data.get(LONGITUDE));
      zoomRadius = SafeCast.toLong(data.get(ZOOM_RADIUS));
   }

   public double getLatitude() {
      return latitude;
   }

   public void setLatitude(double latitude) {
      this.latitude = latitude;
   }

   public double getLongitude() {
      return longitude;
   }

   public void setLongitude(double longitude) {
      this.longitude = longitude;
   }

   public long getZoomRadius() {
      return zoomRadius;
   }

   public void setZoomRadius(long zoomRadius) {
      this.zoomRadius = zoomRadius;
   }

   /**
    * Writes two doubles and then a long, 24 bytes in all, in the order deserialize reads them.
    * ContentSwitchingRules writes GeoFence through standard object serialization, which does not
    * call this method.
    */
   public void serialize(ObjectOutputStream oos) throws IOException {
      oos.writeDouble(latitude);
      oos.writeDouble(longitude);
      oos.writeLong(zoomRadius);
   }

   public static GeoFence deserialize(ObjectInputStream ois) throws ClassNotFoundException, IOException {
      GeoFence res = new GeoFence();
      res.latitude = ois.readDouble();
      res.longitude = ois.readDouble();
      res.zoomRadius = ois.readLong();
      return res;
   }
}
