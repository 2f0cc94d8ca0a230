package com.talreria.core.model;

import java.io.Serializable;

/**
 * A passkey the user entered or the content unlocked: one row of the Passkeys table. It travels
 * to EditPasskeyActivity as an intent extra.
 */
public class Passkey implements Serializable {

   /**
    * The object is passed as a Serializable extra, so this value must match on both ends.
    */
   private static final long serialVersionUID = 6915262880315718354L;

   private String key;
   /**
    * Both flags start false until set.
    */
   private boolean hidden;
   private boolean swappable;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public boolean isHidden() {
      return hidden;
   }

   public void setHidden(boolean hidden) {
      this.hidden = hidden;
   }

   public boolean isSwappable() {
      return swappable;
   }

   public void setSwappable(boolean swappable) {
      this.swappable = swappable;
   }
}
