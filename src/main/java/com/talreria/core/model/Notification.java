/*
 * Plain mutable holder for one notification row. Each field has a getter and setter that store and
 * return the value unchanged.
 */
package com.talreria.core.model;

/**
 * A received notification: one row of the Notification table.
 */
public class Notification {

   private String id;
   private String title;
   private String summary;
   /**
    * The timestamp is kept as text; nothing here parses, compares or orders it.
    */
   private String timestamp;
   /**
    * Both flags default to false until set.
    */
   private boolean read;
   private boolean contentList;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getTitle() {
      return title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public String getSummary() {
      return summary;
   }

   public void setSummary(String summary) {
      this.summary = summary;
   }

   public String getTimestamp() {
      return timestamp;
   }

   public void setTimestamp(String timestamp) {
      this.timestamp = timestamp;
   }

   public boolean isRead() {
      return read;
   }

   public void setRead(boolean read) {
      this.read = read;
   }

   public boolean isContentList() {
      return contentList;
   }

   public void setContentList(boolean contentList) {
      this.contentList = contentList;
   }
}
