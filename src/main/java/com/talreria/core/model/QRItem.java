package com.talreria.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A scanned QR code: one row of the QR table. type holds the name of the zxing ParsedResultType.
 * It travels to ViewQRItem as an intent extra.
 */
public class QRItem implements Serializable {

   /**
    * The object is passed as a Serializable extra, so this value must match on both ends.
    */
   private static final long serialVersionUID = -2960145541263709512L;

   private String type;
   private String content;
   /**
    * Null until setCreated is called.
    */
   private Date created;

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getContent() {
      return content;
   }

   public void setContent(String content) {
      this.content = content;
   }

   public Date getCreated() {
      return created;
   }

   public void setCreated(Date created) {
      this.created = created;
   }
}
