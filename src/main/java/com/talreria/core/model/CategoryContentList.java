package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * The categories of one content list (ContentList/<key> or a search result), each with its
 * headers.
 *
 */
public class CategoryContentList implements Serializable {

   /**
    * A stream written under a different serialVersionUID fails to deserialize into this class.
    */
   private static final long serialVersionUID = -3017652436791251734L;

   /**
    * Factory that lets generic loaders build a CategoryContentList from a parsed data map.
    */
   public static final TransferrableObjectFactory<CategoryContentList> FACTORY = new TransferrableObjectFactory<CategoryContentList>() {
      @Override
      public CategoryContentList createObject(HashMap<String, ?> data) {
         return new CategoryContentList(data);
      }
   };

   private static final String CATEGORY_CONTENT = "CategoryContent";
   private static final String BACKGROUND_IMAGE_SRC = "BackgroundImageSrc";

   private ArrayList<CategoryContent> categoryContent;
   private String backgroundImageSrc;
   /**
    * Not read from the data map; it stays false until setNotification is called.
    */
   private boolean notification;

   public CategoryContentList() {
      categoryContent = new ArrayList<CategoryContent>();
      backgroundImageSrc = "";
   }

   /**
    * Constructor for Deserializing json.
    *
    * @param data
    */
   public CategoryContentList(HashMap<String, ?> data) {
      backgroundImageSrc = SafeCast.toString(data.get(BACKGROUND_IMAGE_SRC));

      // A missing CategoryContent entry gives an empty list, never a null one.
      List<HashMap<String, ?>> contentData = SafeCast.to(data.get(CATEGORY_CONTENT));
      categoryContent = new ArrayList<CategoryContent>();
      if (contentData != null) {
         categoryContent.ensureCapacity(contentData.size());
         for (HashMap<String, ?> contentMap : contentData) {
            categoryContent.add(new CategoryContent(contentMap));
         }
      }
   }

   public ArrayList<CategoryContent> getCategoryContent() {
      return categoryContent;
   }

   public String getBackgroundImageSrc() {
      return backgroundImageSrc;
   }

   public boolean isNotification() {
      return notification;
   }

   public void setNotification(boolean notification) {
      this.notification = notification;
   }

   /**
    * Copies the list with a deep copy of every category (CategoryContent.deepCopy).
    */
   public CategoryContentList deepCopy() {
      CategoryContentList res = new CategoryContentList();
      res.backgroundImageSrc = this.backgroundImageSrc;
      res.notification = this.notification;
      res.categoryContent.ensureCapacity(categoryContent.size());
      for (CategoryContent cc : categoryContent) {
         // The copy shares no CategoryContent with the original, so changing one does not change
         // the other.
         res.categoryContent.add(cc.deepCopy());
      }
      return res;
   }

   /**
    * Replaces default serialization. readObject must read the same values in the same order: the
    * count, the categories, the background, then the flag.
    */
   private void writeObject(ObjectOutputStream oos) throws IOException {
      // The category count comes first, so readObject knows how many objects follow.
      oos.writeInt(categoryContent.size());
      for (CategoryContent cc : categoryContent) {
         oos.writeObject(cc);
      }
      // writeUTF takes at most 65535 encoded bytes; a longer string throws UTFDataFormatException.
      oos.writeUTF(backgroundImageSrc);
      oos.writeBoolean(notification);
   }

   private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
      int size = ois.readInt();
      categoryContent = new ArrayList<CategoryContent>(size);
      for (int i = 0; i < size; i++) {
         categoryContent.add((CategoryContent) ois.readObject());
      }
      backgroundImageSrc = ois.readUTF();
      notification = ois.readBoolean();
   }
}
