package com.talreria.core.model;

/**
 * A pin the user dropped on the map: one row of the Pin table. Latitude and longitude are in
 * micro-degrees, as GeoPoint takes them.
 */
public class Pin {

   private String title;
   /**
    * e.g. 48.8566 degrees is stored as 48856600. Values up to ±180 degrees fit in an int.
    */
   private int latitude;
   private int longitude;

   public String getTitle() {
      return title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public int getLatitude() {
      return latitude;
   }

   public void setLatitude(int latitude) {
      this.latitude = latitude;
   }

   public int getLongitude() {
      return longitude;
   }

   public void setLongitude(int longitude) {
      this.longitude = longitude;
   }
}
