package com.talreria.core.model;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * A document copied to external storage: one row of the Files table. path is the url it came
 * from, localPath the copy on the device, contentType only the major type (e.g. "image") or null.
 */
public class DownloadedFile {

   private String path;
   private String localPath;
   private String contentType;
   private String eTag;

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public String getLocalPath() {
      return localPath;
   }

   public void setLocalPath(String localPath) {
      this.localPath = localPath;
   }

   public String getContentType() {
      return contentType;
   }

   public void setContentType(String contentType) {
      this.contentType = contentType;
   }

   public String geteTag() {
      return eTag;
   }

   public void seteTag(String eTag) {
      this.eTag = eTag;
   }

   /**
    * The last segment of the url path, without the query: the name of the local copy.
    */
   public String getFileName() {
      // e.g. "docs/guide.pdf?v=2" gives "guide.pdf". A path with no '/' is returned whole, minus
      // any query.
      String name = path;
      int query = name.indexOf('?');
      if (query >= 0) {
         name = name.substring(0, query);
      }
      return name.substring(name.lastIndexOf('/') + 1);
   }

   /**
    * The mime type for the file name's extension; when the extension is unknown, the stored
    * major type with any subtype.
    */
   public String getMimeType() {
      String name = getFileName();
      int dot = name.lastIndexOf('.');
      // The extension is lowercased for the lookup, so "Guide.PDF" finds the same type as
      // "guide.pdf". A name with no dot skips the lookup.
      String mimeType = dot < 0 ? null
            : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
      if (mimeType == null && contentType != null) {
         mimeType = contentType + "/*";
      }
      return mimeType;
   }
}
