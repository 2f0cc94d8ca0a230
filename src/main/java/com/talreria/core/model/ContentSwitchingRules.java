/*
 * Groups beacon and region entries with a content link, built from a JSON map or from Java
 * serialization. The map constructor always creates both lists, so a missing key leaves an empty
 * list rather than null. writeObject writes each group as a count followed by that many nested
 * objects, then the link, and readObject reads them back in that order.
 */
package com.talreria.core.model;

import com.talreria.core.tools.Log;
import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContentSwitchingRules implements Serializable {

   private static final long serialVersionUID = 516875411226367695L;

   /**
    * Lets generic loading code build rules from a map through the map constructor.
    */
   public static final TransferableObjectFactory<ContentSwitchingRules> FACTORY =  new TransferableObjectFactory<ContentSwitchingRules>() {
      @Override
      public ContentSwitchingRules createObject(Map<String, Object> data) {
         return new ContentSwitchingRules(data);
      }
   };

   private static final String BEACONS = "Beacons";
   private static final String REGIONS = "Regions";

   private static final String CONTENT_LINK = "DfmpLink";

   private ArrayList<BeaconConfiguration> beacons;
   private ArrayList<GeoFence> regions;
   private String contentLink;

   public ContentSwitchingRules() {
   }

   public ContentSwitchingRules(Map<String, Object> data) {
      contentLink = SafeCast.toString(data.get(CONTENT_LINK));

      List<Map<String, Object>> beaconsData = SafeCast.to(data.get(BEACONS));
      // Created before the null check, so beacons is an empty list, not null, when the key is
      // absent.
      beacons = new ArrayList<BeaconConfiguration>();

      if (beaconsData != null) {
         beacons.ensureCapacity(beaconsData.size());
         for (Map<String, Object> beaconDataMap: beaconsData) {
            // Logs once for each beacon entry.
            Log.i("TAG", "CONFIGURED Adding Beacons");

            beacons.add(new BeaconConfiguration(beaconDataMap));
         }
      }


      List<Map<String, Object>> regionsData = SafeCast.to(data.get(REGIONS));
      // Same pattern as beacons: an empty list when the Regions key is absent.
      regions = new ArrayList<GeoFence>();
      if (regionsData != null) {
         regions.ensureCapacity(regionsData.size());
         for (Map<String, Object> regionDataMap: regionsData) {
            regions.add(new GeoFence(regionDataMap));
         }
      }
   }

   public ArrayList<BeaconConfiguration> getBeacons() {
      return beacons;
   }

   public ArrayList<GeoFence> getRegions() {
      return regions;
   }

   public String getContentLink() {
      return contentLink;
   }

   /**
    * Each beacon and region goes through ObjectOutputStream.writeObject as a whole nested object,
    * so GeoFence.serialize plays no part here. The count written before each group tells
    * readObject how many objects to read.
    */
   private void writeObject(ObjectOutputStream oos) throws IOException {
      oos.writeInt(beacons.size());
      for (BeaconConfiguration bc: beacons) {
         oos.writeObject(bc);
      }
      oos.writeInt(regions.size());
      for (GeoFence rg: regions) {
         oos.writeObject(rg);
      }
      // The link is written last, and readObject reads it last.
      oos.writeUTF(contentLink);
   }

   private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
      int beaconCount = ois.readInt();
      // Sized from the stored count, and filled by casting each object read back to its type.
      beacons = new ArrayList<BeaconConfiguration>(beaconCount);
      for (int i = 0; i < beaconCount; i++) {
         beacons.add((BeaconConfiguration) ois.readObject());
      }
      int regionCount = ois.readInt();
      regions = new ArrayList<GeoFence>(regionCount);
      for (int i = 0; i < regionCount; i++) {
         regions.add((GeoFence) ois.readObject());
      }
      contentLink = ois.readUTF();
   }
}
