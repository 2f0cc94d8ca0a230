/*
 * Pairs a passkey string with a meta-tags string, read from a JSON map. serialize and deserialize
 * stream both strings, passkey first, when a caller invokes them.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class PasskeyMetaTags implements Serializable {
   private static final long serialVersionUID = -2458126814977113363L;

   /**
    * Public so callers building the map can use the same keys the constructor reads.
    */
   public static final String PASSKEY = "Passkey";
   public static final String META_TAGS = "MetaTags";

   private String passkey;
   private String metaTags;

   public PasskeyMetaTags() {
   }

   /**
    * Constructor for Deserializing json.
    *
    * @param data
    */
   public PasskeyMetaTags(Map<String, Object> data) {

      passkey = SafeCast.toString(data.get(PASSKEY));
      metaTags = SafeCast.toString(data.get(META_TAGS));
   }

   public String getPasskey() {
      return passkey;
   }

   public void setPasskey(String passkey) {
      this.passkey = passkey;
   }

   public String getMetaTags() {
      return metaTags;
   }

   public void setMetaTags(String metaTags) {
      this.metaTags = metaTags;
   }

   /**
    * Writes two UTF strings, passkey first, in the order deserialize reads them. This is not a
    * writeObject hook, so default serialization of this class does not use it.
    */
   public void serialize(ObjectOutputStream oos) throws IOException {
      oos.writeUTF(passkey);
      oos.writeUTF(metaTags);
   }

   public static PasskeyMetaTags deserialize(ObjectInputStream ois) throws ClassNotFoundException, IOException {
      PasskeyMetaTags res = new PasskeyMetaTags();
      res.passkey = ois.readUTF();
      res.metaTags = ois.readUTF();
      return res;
   }
}
