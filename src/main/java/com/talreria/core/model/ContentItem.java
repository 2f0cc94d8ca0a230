package com.talreria.core.model;

import com.talreria.core.Utils;

import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * This is the data that represents a specific ContentItem in the system. Based
 * on the type of ContentItem, this may be a url, an HTML string, encrypted
 * data, etc.
 *
 */
public class ContentItem  implements Serializable {

   private static final long serialVersionUID = 269481976454190154L;

   /**
    * Factory that lets generic loaders build a ContentItem from a parsed data map.
    */
   public static final TransferrableObjectFactory<ContentItem> FACTORY = new TransferrableObjectFactory<ContentItem>() {
      @Override
      public ContentItem createObject(HashMap<String, ?> data) {
         return new ContentItem(data);
      }
   };

   private static final String CONTENT_DETAIL = "ContentDetail";
   private static final String DETAIL = "Detail";
   private static final String CONTENT_HEADER = "ContentHeader";

   private String contentItemDetails;
   private ContentHeader contentHeader;

   public ContentItem() {
   }

   /**
    * Constructor for Deserializing json.
    *
    * @param data
    */
   @SuppressWarnings("unchecked")
   public ContentItem(Map<String, ?> data) {

      // Content detail.
      Map<String, ?> contentDetailData = (Map<String, ?>) data.get(CONTENT_DETAIL);
      // ContentDetail must be present, or this dereference throws. The Detail string inside it is
      // passed through Utils.getDefault.
      contentItemDetails = Utils.getDefault((String) contentDetailData.get(DETAIL));

      // Create the content header.
      Map<String, ?> contentHeaderData = (Map<String, ?>) data.get(CONTENT_HEADER);
      contentHeader = new ContentHeader(contentHeaderData);
   }

   public String getContentDetail() {
      return contentItemDetails;
   }

   public ContentHeader getContentHeader() {
      return contentHeader;
   }

   private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
      contentItemDetails = readString(ois);
      contentHeader = ContentHeader.deserialize(ois);
   }

   // writeUTF takes at most 65535 encoded bytes and a char takes up to 3, so a block of 21845
   // chars always fits.
   static final int BLOCK_SIZE = 21845;

   // The details are written in blocks, since writeUTF is limited in length.
   private void writeObject(ObjectOutputStream stream)
         throws IOException {

      int len = contentItemDetails.length();
      int number = len / BLOCK_SIZE;
      // Rounds the block count up. For example, 50000 chars gives 2 full blocks plus 6310 left
      // over, so 3 blocks. An empty string gives 0 blocks.
      if (len % BLOCK_SIZE > 0) number++;
      String[] parts = new String[number];
      int beginIndex;
      int lastInd;
      for (int i = 0; i < number; i++) {
         beginIndex = i * BLOCK_SIZE;
         lastInd = beginIndex + BLOCK_SIZE;
         if (lastInd > len) parts[i] = contentItemDetails.substring(beginIndex, len);
         else parts[i] = contentItemDetails.substring(beginIndex, lastInd);
      }
      // The block count comes first, then the blocks, then the header. readString and readObject
      // consume them in that order.
      stream.writeInt(number);
      for (int i = 0; i < number; i++) {
         stream.writeUTF(parts[i]);
      }
      contentHeader.serialize(stream);
   }

   private String readString(DataInput stream) throws IOException {
      int len = stream.readInt();
      // The capacity is block count times BLOCK_SIZE; older files hold blocks of up to 64000
      // chars, for which the builder grows.
      StringBuilder sb = new StringBuilder(BLOCK_SIZE * len);
      for(int i = 0; i < len; i++) sb.append(stream.readUTF());
      return sb.toString();
   }
}
