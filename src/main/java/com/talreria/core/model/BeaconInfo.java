/*
 * Holds the description of one beacon as a plain mutable value. Each field is filled through its
 * own setter with no checks or conversion, so any value, including null, is stored exactly as
 * given.
 */
package com.talreria.core.model;

/**
 * Description of one beacon, as CachingResourceManager.getBeaconsInfo fills it.
 */
public class BeaconInfo {

   private String uuid;
   private int major;
   private int minor;
   private String name;
   private String description;
   private String type;
   /**
    * Latitude and longitude are kept as the text they arrive in; nothing here parses or
    * range-checks them.
    */
   private String latitude;
   private String longitude;
   /**
    * The map coordinates are ints and stay 0 until their setters are called.
    */
   private int mapCoordinateX;
   private int mapCoordinateY;
   private String popupViewEntryCID;

   public void setUUID(String uuid) {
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

   public void setType(String type) {
      this.type = type;
   }

   public void setLatitude(String latitude) {
      this.latitude = latitude;
   }

   public void setLongitude(String longitude) {
      this.longitude = longitude;
   }

   public void setMapCoordinateX(int mapCoordinateX) {
      this.mapCoordinateX = mapCoordinateX;
   }

   public void setMapCoordinateY(int mapCoordinateY) {
      this.mapCoordinateY = mapCoordinateY;
   }

   public void setPopupViewEntryCID(String popupViewEntryCID) {
      this.popupViewEntryCID = popupViewEntryCID;
   }
}
