/*
 * Holds one pop-up's content id and two timing values read from a JSON map. Custom serialization
 * hooks stream exactly those three fields, and equality depends on cid alone.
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
 * This class represents the configuration for a pop-up in MPulse.
 *
 */
public class PopupConfiguration implements Serializable {
   private static final long serialVersionUID = 1340005742402130720L;

   // This is the CID of the contentItem to display.
   private static final String CID = "CID";
   // This is how long to wait before displaying the popup.
   private static final String TIME_BEFORE_DISPLAY = "TimeIntervalBeforeDisplay";
   // This is how long to display the popup.
   private static final String TIME_INTERVAL = "TimeInterval";

   // Style (Round, Square)
   public static final String STYLE_ROUND = "Round";
   public static final String STYLE_SQUARE = "Square";

   // Size (Small, Medium, Large)
   public static final String SIZE_SMALL = "Small";
   public static final String SIZE_MEDIUM = "Medium";
   public static final String SIZE_LARGE = "Large";

   // Popup animation (FadeInAndOut, SlideInFromTop, SlideInFromBottom, SlideInFromRight, SlideInFromLeft)
   public static final String ANIM_FADE_IN_AND_OUT = "FadeInAndOut";
   public static final String ANIM_SLIDE_IN_FROM_TOP = "SlideInFromTop";
   public static final String ANIM_SLIDE_IN_FROM_BOTTOM = "SlideInFromBottom";
   public static final String ANIM_SLIDE_IN_FROM_RIGHT = "SlideInFromRight";
   public static final String ANIM_SLIDE_IN_FROM_LEFT = "SlideInFromLeft";

   private String cid;
   private int timeBeforeDisplay;
   private int timeInterval;

   /**
    * The only constructor. Java deserialization does not need a no-arg one here, because the
    * nearest superclass that is not serializable, Object, provides it.
    */
   public PopupConfiguration(Map<String, Object> data) {
      cid = SafeCast.toString(data.get(CID));
      // Both timings are kept as int exactly as SafeCast.toInt returns them; no unit conversion is
      // made here.
      timeBeforeDisplay = SafeCast.toInt(data.get(TIME_BEFORE_DISPLAY));
      timeInterval = SafeCast.toInt(data.get(TIME_INTERVAL));
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      PopupConfiguration other = (PopupConfiguration) obj;
      if (cid == null) {
         if (other.cid != null)
            return false;
      } else if (!cid.equals(other.cid))
         return false;
      return true;
   }

   /**
    * Writes only the three fields, cid first, without defaultWriteObject; readObject must read
    * them in the same order.
    */
   private void writeObject(ObjectOutputStream oos)
         throws IOException {
      oos.writeUTF(cid);
      oos.writeInt(timeBeforeDisplay);
      oos.writeInt(timeInterval);
   }

   private void readObject(ObjectInputStream ois) throws IOException {
      cid = ois.readUTF();
      timeBeforeDisplay = ois.readInt();
      timeInterval = ois.readInt();
   }

   public String getCid() {
      return cid;
   }

   public int getTimeBeforeDisplay() {
      return timeBeforeDisplay;
   }

   public int getTimeInterval() {
      return timeInterval;
   }
}
