package com.talreria.core.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A user note: one row of the Notes table. It travels to EditNotesActivity as an intent extra.
 * lastModified stays null until the note is saved.
 */
public class Note implements Serializable {

   private static final long serialVersionUID = -8406137375043913226L;

   private String note;
   private Date lastModified;

   public String getNote() {
      return note;
   }

   public void setNote(String note) {
      this.note = note;
   }

   public Date getLastModified() {
      return lastModified;
   }

   public void setLastModified(Date lastModified) {
      this.lastModified = lastModified;
   }

   /**
    * The first line of the text.
    */
   public String getTitle() {
      // A note with no text has the empty title, not null.
      if (note == null) {
         return "";
      }
      int end = note.indexOf('\n');
      // e.g. "Groceries\nmilk" gives "Groceries". Text without a newline is its own title, and a
      // leading newline gives "".
      return end < 0 ? note : note.substring(0, end);
   }
}
