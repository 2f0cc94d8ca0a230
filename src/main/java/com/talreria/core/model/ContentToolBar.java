/*
 * Builds a toolbar description from a parsed data map and carries it through Java serialization.
 * The map constructor reads the opacity, the rate flag, a list of buttons and a list of menus.
 * Buttons are read by the shared readButtons helper, which ToolbarMenu also calls on its own map.
 * writeObject and readObject keep a hand-written stream layout that both must follow in the same
 * order.
 */
package com.talreria.core.model;

import com.talreria.core.tools.SafeCast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * The toolbar shown under a content item: its opacity, the rate control, the buttons and the
 * menus of further buttons.
 *
 */
public class ContentToolBar implements Serializable {

   private static final long serialVersionUID = -5804729163301567470L;

   private static final String OPACITY = "Opacity";
   private static final String RATE_CONTROL = "RateControl";
   private static final String BUTTONS = "Buttons";
   private static final String MENUS = "Menus";

   public static final String BUTTON_TYPE_FACEBOOK = "Facebook";
   public static final String BUTTON_TYPE_RATE = "Rate";
   public static final String BUTTON_TYPE_TWITTER = "Twitter";
   public static final String BUTTON_TYPE_EMAIL = "Email";
   public static final String BUTTON_TYPE_BOOKMARK = "Bookmark";

   // 0..1, as Utils.getColorValue(String, double) takes it.
   private int opacity;
   private boolean rateControl;
   private List<ToolbarButton> buttonList;
   private List<ToolbarMenu> menuList;

   /**
    * Leaves every field at its default, so both lists are null here.
    */
   public ContentToolBar() {
   }

   /**
    * Constructor for Deserializing json. A missing opacity means an opaque toolbar.
    *
    * @param data
    */
   public ContentToolBar(Map<String, ?> data) {
      opacity = SafeCast.toInt(data.get(OPACITY), 1);
      rateControl = SafeCast.toBool(data.get(RATE_CONTROL));
      buttonList = readButtons(data);

      // Each menu map is handed to ToolbarMenu, which reads only its own Buttons entry.
      List<Map<String, ?>> menusData = SafeCast.to(data.get(MENUS));
      menuList = new ArrayList<ToolbarMenu>();
      if (menusData != null) {
         for (Map<String, ?> menuData : menusData) {
            menuList.add(new ToolbarMenu(menuData));
         }
      }
   }

   /**
    * Turns the Buttons entry of the given map into ToolbarButtons in their listed order. When
    * SafeCast.to yields null the result is an empty list rather than null, so callers can iterate
    * it directly.
    */
   private static List<ToolbarButton> readButtons(Map<String, ?> data) {
      List<Map<String, ?>> buttonsData = SafeCast.to(data.get(BUTTONS));
      List<ToolbarButton> res = new ArrayList<ToolbarButton>();
      if (buttonsData != null) {
         for (Map<String, ?> buttonData : buttonsData) {
            res.add(new ToolbarButton(buttonData));
         }
      }
      return res;
   }

   public int getOpacity() {
      return opacity;
   }

   public boolean isRateControl() {
      return rateControl;
   }

   public List<ToolbarButton> getButtonList() {
      return buttonList;
   }

   public List<ToolbarMenu> getMenuList() {
      return menuList;
   }

   /**
    * No default fields are written, so the stream holds only what is written here. readObject must
    * read the same values in the same order, and adding a field means changing both methods.
    */
   private void writeObject(ObjectOutputStream oos) throws IOException {
      oos.writeInt(opacity);
      oos.writeBoolean(rateControl);
      // Each list is written as a count followed by its elements.
      oos.writeInt(buttonList.size());
      for (ToolbarButton button : buttonList) {
         oos.writeObject(button);
      }
      oos.writeInt(menuList.size());
      for (ToolbarMenu menu : menuList) {
         oos.writeObject(menu);
      }
   }

   /**
    * Mirrors writeObject step by step, and the stored counts size the lists. For example, a button
    * count of 2 reads exactly two ToolbarButton objects before the menu count is read.
    */
   private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
      opacity = ois.readInt();
      rateControl = ois.readBoolean();
      int size = ois.readInt();
      buttonList = new ArrayList<ToolbarButton>(size);
      for (int i = 0; i < size; i++) {
         buttonList.add((ToolbarButton) ois.readObject());
      }
      size = ois.readInt();
      menuList = new ArrayList<ToolbarMenu>(size);
      for (int i = 0; i < size; i++) {
         menuList.add((ToolbarMenu) ois.readObject());
      }
   }

   /**
    * One button: its type (one of the BUTTON_TYPE_* names) and its image url.
    */
   public static class ToolbarButton implements Serializable {

      private static final long serialVersionUID = 2176042251880412583L;

      private static final String TYPE = "Type";
      private static final String IMG = "Img";

      /**
       * The class has no writeObject, so default Java serialization writes these two fields, and
       * renaming them changes the stream form.
       */
      private String type;
      private String img;

      public ToolbarButton() {
      }

      public ToolbarButton(Map<String, ?> data) {
         type = SafeCast.toString(data.get(TYPE));
         img = SafeCast.toString(data.get(IMG));
      }

      public String getType() {
         return type;
      }

      public String getImg() {
         return img;
      }
   }

   /**
    * A menu of further buttons.
    */
   public static class ToolbarMenu implements Serializable {

      private static final long serialVersionUID = -1848517012409836316L;

      /**
       * Default serialization writes this list as one object, unlike the count-and-elements layout
       * of the outer class.
       */
      private List<ToolbarButton> buttonList;

      public ToolbarMenu() {
      }

      /**
       * A menu map without a Buttons entry gets an empty list here, not null.
       */
      public ToolbarMenu(Map<String, ?> data) {
         buttonList = readButtons(data);
      }

      public List<ToolbarButton> getButtonList() {
         return buttonList;
      }
   }
}
