/*
 * Holds the display settings for one category, filled from a parsed JSON map or from Java
 * serialization. The map constructor reads each key through SafeCast and builds ContentHeader
 * objects from the header list. When a category that is not a Twitter feed arrives with an empty
 * header list, it blanks most fields. writeObject and readObject use one fixed field order and
 * hand each header to ContentHeader.serialize and deserialize, and deepCopy copies the same
 * fields. Equality and hashing use the name alone.
 */
package com.talreria.core.model;

import com.talreria.core.Utils;
import com.talreria.core.tools.Log;
import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Defines the Category that is being displayed.
 *
 * The Category Title
 * The Title Text Rows (i.e. are we displaying a title).
 * The Category Header Image.
 * The Category Image.
 * The Auxiliary Text 1 and 2.
 * The headers.
 *
 */
public class CategoryContent implements Serializable {

   private static final long serialVersionUID = 5511000978223361086L;

   /**
    * Keys the map constructor looks up in the JSON map; VIEW_TYPE is public so callers can read
    * the same key.
    */
   private static final String NAME = "Name";
   private static final String TYPE = "Type";
   private static final String HEADER_IMAGE = "HeaderImageSrc";
   private static final String HEADER_IMAGE_HEIGHT = "HeaderImgHeight";
   private static final String IMAGE = "ImageSrc";

   private static final String AUX_TEXT_1 = "AuxiliaryText1";
   private static final String AUX_TEXT_2 = "AuxiliaryText2";
   private static final String FEED_URL = "FeedURL";
   public static final String VIEW_TYPE = "ViewType";
   private static final String TITLE_TEXT_ROWS = "TitleTextRows";
   private static final String SUMMARY_TEXT_ROWS = "SummaryTextRows";
   private static final String CONTENT_HEADERS = "ContentHeaders";
   private static final String DISPLAY_HEADER = "DisplayHeader";
   private static final String LAST_MODIFIED = "LastModified";


   /**
    * Known viewType strings; the constructor stores whatever string arrives without comparing it
    * to these.
    */
   public static final String VIEW_TYPE_MAP = "Collection:Map";
   public static final String VIEW_TYPE_LIST = "Collection:List";
   public static final String VIEW_TYPE_GRID = "Collection:Grid";
   public static final String VIEW_TYPE_CONTENT = "Collection:ContentDetail";
   public static final String VIEW_TYPE_CALENDER = "Collection:Calendar";

   private String name;
   private String type;
   private String headerImage;
   private int headerImageHeight;
   private String image;

   private int titleTextRows;
   private int summaryTextRows;

   private String auxText1;
   private String auxText2;
   private String feedURL;
   private String viewType;
   private boolean displayHeader = true;
   private Date lastModified;

   /**
    * Stays null when the map had no usable ContentHeaders list; after readObject it is always a
    * list, possibly empty.
    */
   private ArrayList<ContentHeader> headers;

   /**
    * Set only by the map constructor's blanking branch; readObject and deepCopy leave it false.
    */
   public boolean noHeaders = false;

   /**
    * Type value that exempts a category from the empty-header blanking in the map constructor.
    */
   public static final String CONTENT_TYPE_TWITTER = "TwitterFeed";
   /**
    * Filled only through setTweets and not written by writeObject, so it is null after
    * deserialization.
    */
   private ArrayList<Tweet> tweets;

   /**
    * deepCopy also starts from this constructor, so every field holds its initial value until
    * deepCopy assigns it.
    */
   public CategoryContent() {
      // Needed for serialization only.
   }

   /**
    * Constructor for Deserializing json.
    *
    * @param map
    */
   @SuppressWarnings("unchecked")
   public CategoryContent(HashMap<String, ?> map) {

      // Title and type.
      name = SafeCast.toString(map.get(NAME));
      type = SafeCast.toString(map.get(TYPE));

      headerImage = SafeCast.toString(map.get(HEADER_IMAGE));
      headerImageHeight = SafeCast.toInt(map.get(HEADER_IMAGE_HEIGHT));
      image = SafeCast.toString(map.get(IMAGE));

      auxText1 = SafeCast.toString(map.get(AUX_TEXT_1));
      auxText2 = SafeCast.toString(map.get(AUX_TEXT_2));
      feedURL = SafeCast.toString(map.get(FEED_URL));
      viewType = SafeCast.toString(map.get(VIEW_TYPE));
      titleTextRows = SafeCast.toInt(map.get(TITLE_TEXT_ROWS), 1);
      summaryTextRows = SafeCast.toInt(map.get(SUMMARY_TEXT_ROWS), 1);
      // Replaces the field initializer's true with whatever SafeCast.toBool returns for this key.
      displayHeader = SafeCast.toBool(map.get(DISPLAY_HEADER));
      lastModified = SafeCast.toDate(map.get(LAST_MODIFIED));

      // When this yields null, headers stays null and the blanking check below does not apply.
      List<Map<String,Object>> categoryContentData = SafeCast.to(map.get(CONTENT_HEADERS));

      if (categoryContentData != null) {
         headers = new ArrayList<ContentHeader>(categoryContentData.size());
         for (Map<String, Object> configurationDataMap: categoryContentData) {
            headers.add(new ContentHeader(configurationDataMap));
         }
      }

      // Blanking needs a present but empty list and a type other than TwitterFeed; type is
      // dereferenced here, so it must be non-null whenever the list is present. For example, type
      // Article with ContentHeaders [] ends with name "", type JUNK, both row counts 0 and
      // noHeaders true, while headerImage, feedURL, viewType and displayHeader keep their values.
      if (headers != null && headers.size() < 1 && !getType().equals(CONTENT_TYPE_TWITTER)) {
         noHeaders = true;
         image = "";
         titleTextRows = 0;
         summaryTextRows = 0;
         name = "";
         type = "JUNK";
         auxText1 = "";
         auxText2 = "";
      }
   }

   public String getName() {
      return name;
   }

   public String getHeaderImage() {
      return headerImage;
   }

   public int getHeaderImageHeight() {
      return headerImageHeight;
   }
   public int getTitleTextRows() {
      return titleTextRows;
   }

   public int getSummaryTextRows() {
      return summaryTextRows;
   }

   public String getImage() {
      return image;
   }

   public String getAuxText1() {
      return auxText1;
   }

   public String getAuxText2() {
      return auxText2;
   }

   /**
    * Returns the stored list itself, so a caller's changes show in this object and in later
    * serialization.
    */
   public ArrayList<ContentHeader> getHeaders() {
      return headers;
   }

   public boolean isDisplayHeader() {
      return displayHeader;
   }

   public Date getLastModified() {
      return lastModified;
   }

   public String getType() {
      return type;
   }

   public String getFeedURL() {
      return feedURL;
   }

   public String getViewType() {
      return viewType;
   }

   public void setViewType(String viewType) {
      this.viewType = viewType;
   }

   public void setFeedURL(String feedURL) {
      this.feedURL = feedURL;
   }


   /**
    * Stores the given list as is; noHeaders is not recomputed.
    */
   public void setHeaders(ArrayList<ContentHeader> headers) {
      this.headers = headers;

   }

   public ArrayList<Tweet> getTweets() {
      return tweets;
   }

   public void setTweets(ArrayList<Tweet> tweets) {
      this.tweets = tweets;
   }

   /**
    * Built from name alone so it agrees with equals; a null name gives 31 * 1 + 0 = 31.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((name == null) ? 0 : name.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      CategoryContent other = (CategoryContent) obj;
      if (name == null) {
         if (other.name != null)
            return false;
      } else if (!name.equals(other.name))
         return false;
      return true;
   }

   private void writeObject(ObjectOutputStream oos)
         throws IOException {

      // A null string is written as "", a null lastModified as epoch 0 and null headers as an
      // empty list. Any failure while writing is logged and reaches the caller.
      try {
         // The field order here must match readObject exactly.
         oos.writeUTF(Utils.getDefault(name));
         oos.writeUTF(Utils.getDefault(type));
         oos.writeUTF(Utils.getDefault(headerImage));
         oos.writeInt(headerImageHeight);
         oos.writeUTF(Utils.getDefault(image));
         oos.writeUTF(Utils.getDefault(auxText1));
         oos.writeUTF(Utils.getDefault(auxText2));
         oos.writeUTF(Utils.getDefault(feedURL));
         oos.writeUTF(Utils.getDefault(viewType));
         oos.writeInt(titleTextRows);
         oos.writeInt(summaryTextRows);
         oos.writeBoolean(displayHeader);
         // The date is stored as milliseconds since epoch.
         oos.writeLong(Utils.getDefault(lastModified).getTime());
         oos.writeInt(headers == null ? 0 : headers.size());
         // Looping over an empty list when headers is null keeps the loop in line with the count
         // of 0 written just above.
         for (ContentHeader h: headers == null ? new ArrayList<ContentHeader>() : headers) {
            h.serialize(oos);
         }
      }
      catch (Exception ex) {
         Log.e("TAG", " ", ex);
         throw ex;
      }
   }

   /**
    * Copies every serialized field and deep-copies each header. Tweets and noHeaders are not
    * copied. lastModified shares the same Date instance. Null headers stay null in the copy.
    */
   public CategoryContent deepCopy() {
      CategoryContent res = new CategoryContent();
      res.name = this.name;
      res.type = this.type;
      res.headerImage = this.headerImage;
      res.headerImageHeight = this.headerImageHeight;
      res.image = this.image;
      res.auxText1 = this.auxText1;
      res.auxText2 = this.auxText2;
      res.feedURL = this.feedURL;
      res.viewType = this.viewType;
      res.titleTextRows = this.titleTextRows;
      res.summaryTextRows = this.summaryTextRows;
      res.displayHeader = this.displayHeader;
      res.lastModified = this.lastModified;

      if (headers != null) {
         ArrayList<ContentHeader> newContentHeaders = new ArrayList<ContentHeader>(headers.size());
         for (ContentHeader ch: headers) {
            newContentHeaders.add(ch.deepCopy());
         }
         res.headers = newContentHeaders;
      }

      return res;
   }

   /**
    * Reads fields in writeObject's order. defaultReadObject is not called, so noHeaders and tweets
    * come back as false and null.
    */
   private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
      name = ois.readUTF();
      type = ois.readUTF();
      headerImage = ois.readUTF();
      headerImageHeight = ois.readInt();
      image = ois.readUTF();
      auxText1 = ois.readUTF();
      auxText2 = ois.readUTF();
      feedURL = ois.readUTF();
      viewType = ois.readUTF();
      titleTextRows = ois.readInt();
      summaryTextRows = ois.readInt();
      displayHeader = ois.readBoolean();
      // lastModified is never null after this, because a null date was written as 0 and now
      // becomes a Date at epoch 0.
      lastModified = new Date(ois.readLong());
      int headerCount = ois.readInt();
      // Sized from the count that writeObject stored before the headers.
      headers = new ArrayList<ContentHeader>(headerCount);
      for (int i = 0; i < headerCount; i++) {
         headers.add(ContentHeader.deserialize(ois));
      }
   }
}
