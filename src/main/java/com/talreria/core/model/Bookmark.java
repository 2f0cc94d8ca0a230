/*
 * Plain mutable holder for one bookmark row. Each of id, title and summary has a getter and setter
 * that store and return the value unchanged, so null stays null.
 */
package com.talreria.core.model;

/**
 * A bookmarked content item: one row of the Bookmark table.
 */
public class Bookmark {

   private String id;
   private String title;
   private String summary;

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
}
