/*
 * Holds one application configuration in three forms: the parsed data map it is built from, either
 * directly or through FACTORY; the object that screens read through getters; and a hand-ordered
 * binary stream used by Java serialization. The map constructor reads each key with a SafeCast
 * conversion and builds child objects for tabs, briefcase items, popups, passkey meta tags and the
 * toolbar. writeObject and readObject must handle every field in exactly the same order, with
 * matching write and read calls. Both the map constructor and readObject end in setStaticSettings,
 * so the public statics follow whichever configuration was built or read last, not necessarily the
 * one a screen holds.
 */
package com.talreria.core.model;

import android.content.Context;

import com.talreria.core.Utils;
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
 * The application configuration (App/Config): the section tabs with their categories, the
 * briefcase, the popups, the colours, fonts and images of the screens, the function buttons, the
 * sharing texts and the keys of the outside services.
 *
 * A few settings are also kept in static fields for code that has no configuration at hand. They
 * are set whenever a configuration is built from its map or read back from a stream.
 *
 */
public class ApplicationConfiguration implements Serializable {

   /**
    * Java serialization compares this number with the one in a stored stream and rejects the
    * stream on a mismatch, so changing it makes every stream written with the old number
    * unreadable. Reordering fields in writeObject and readObject does not trip this check and must
    * be kept consistent by hand.
    */
   private static final long serialVersionUID = 7729408610541356127L;

   /**
    * Factory that lets generic loaders build an ApplicationConfiguration from a parsed data map.
    */
   public static final TransferrableObjectFactory<ApplicationConfiguration> FACTORY = new TransferrableObjectFactory<ApplicationConfiguration>() {
      // Generic loaders hold only this factory. Each call builds a fresh configuration, so each
      // call also overwrites the static settings.
      @Override
      public ApplicationConfiguration createObject(HashMap<String, ?> data) {
         return new ApplicationConfiguration(data);
      }
   };

   // Settings of the last configuration built or read.
   public static String facebookAppId;
   /**
    * Within this class these static mirrors are written only by setStaticSettings, and
    * isForceCacheOnlyMode also by setForceCacheOnlyMode. They hold Java defaults (null or false)
    * until the first configuration is built or read.
    */
   public static boolean isTrackUserLocation;
   public static boolean isForceCacheOnlyMode;
   public static String postUserLocURL;
   /**
    * Starts as an empty list so readers never meet null before any configuration exists. After
    * setStaticSettings it is the very list object held in the instance's tabs, not a copy.
    */
   public static ArrayList<TabConfiguration> sectionTabs = new ArrayList<TabConfiguration>();

   /**
    * Keys into the parsed data map, looked up with Map.get using these exact strings. A key spelt
    * differently in the data is treated as absent.
    */
   private static final String SECTION_TABS = "SectionTabs";
   private static final String BRIEFCASE_ITEMS = "BriefcaseItems";
   private static final String APP_START_POPUPS = "AppStartPopups";
   private static final String SCHEDULED_POPUPS = "ScheduledPopups";
   private static final String PASSKEY_META_TAGS = "PasskeyMetaTags";
   private static final String CONTENT_TOOL_BAR = "ContentToolBar";
   private static final String LAST_MODIFIED = "LastModified";

   /**
    * Switches for caching, location reporting, push, geofencing and cell separators. Each is read
    * with SafeCast.toBool except PostUserLocURL, which is read as a string.
    */
   private static final String FORCE_CACHE_ONLY_MODE = "ForceCacheOnlyMode";
   private static final String TRACK_USER_LOCATION = "TrackUserLocation";
   private static final String POST_USER_LOC_URL = "PostUserLocURL";
   private static final String PUSH_ENABLED = "PushEnabled";
   private static final String GEO_FENCING_SUPPORTED = "GeoFencingSupported";
   private static final String DISPLAY_CELL_SEPARATOR = "DisplayCellSeparator";

   /**
    * Rating-prompt and version keys: the three trigger counts and LatestAppVersion are read as
    * ints, and the rest as strings.
    */
   private static final String APP_STORE_RATING_PROMPT = "AppStoreRatingPrompt";
   private static final String APP_STORE_RATING_PROMPT_MESSAGE = "AppStoreRatingPromptMessage";
   private static final String APP_STORE_RATING_PROMPT_DAYS_COUNT_TRIGGER = "AppStoreRatingPromptDaysCountTrigger";
   private static final String APP_STORE_RATING_PROMPT_SESSION_COUNT_TRIGGER = "AppStoreRatingPromptSessionCountTrigger";
   private static final String APP_STORE_RATING_PROMPT_CONTENT_COUNT_TRIGGER = "AppStoreRatingPromptContentCountTrigger";
   private static final String LATEST_APP_VERSION = "LatestAppVersion";
   private static final String APP_DOWNLOAD_URL = "AppDownloadURL";

   /**
    * Branding keys. Every value here, colours included, is kept as the raw string and is not
    * parsed in this class.
    */
   private static final String CLIENT_NAME = "ClientName";
   private static final String HEADER_IMAGE = "HeaderImage";
   private static final String LOGO_IMAGE = "LogoImage";
   private static final String BACKGROUND_COLOR = "BackgroundColor";
   private static final String NAV_BAR_TINT = "NavBarTint";
   private static final String CATEGORY_BUTTON_COLOR = "CategoryButtonColor";
   private static final String CONTENT_TOOLBAR_TINT_COLOR = "ContentToolbarTintColor";

   /**
    * Section tab bar keys. SectionTabBarFontPoints is the only number in this group and the only
    * value converted before it is stored.
    */
   private static final String SECTION_TAB_BAR_STYLE = "SectionTabBarStyle";
   private static final String SECTION_TAB_BAR_COLOR = "SectionTabBarColor";
   private static final String SECTION_TAB_BAR_FONT_NAME = "SectionTabBarFontName";
   private static final String SECTION_TAB_BAR_FONT_POINTS = "SectionTabBarFontPoints";
   private static final String SECTION_TAB_BAR_IMAGE_SRC = "SectionTabBarImageSrc";
   private static final String SECTION_TAB_BAR_OPEN_IMAGE_SRC = "SectionTabBarOpenImageSrc";
   private static final String CAROUSEL_SECTION_TAB_BAR_IMAGE_LEFT = "CarouselSectionTabBarImageLeft";
   private static final String CAROUSEL_SECTION_TAB_BAR_IMAGE_RIGHT = "CarouselSectionTabBarImageRight";

   /**
    * Table keys. The three FontPoints values are numbers converted like the tab bar size, and all
    * the others stay strings.
    */
   private static final String TABLE_CELL_COLOR = "TableCellColor";
   private static final String TABLE_TEXT_PRIMARY_COLOR = "TableTextPrimaryColor";
   private static final String TABLE_TEXT_SECONDARY_COLOR = "TableTextSecondaryColor";
   private static final String TABLE_CELL_SEPARATOR_COLOR = "TableCellSeparatorColor";
   private static final String TABLE_CELL_PRIMARY_FONT_NAME = "TableCellPrimaryFontName";
   private static final String TABLE_CELL_PRIMARY_FONT_POINTS = "TableCellPrimaryFontPoints";
   private static final String TABLE_CELL_SECONDARY_FONT_NAME = "TableCellSecondaryFontName";
   private static final String TABLE_CELL_SECONDARY_FONT_POINTS = "TableCellSecondaryFontPoints";
   private static final String TABLE_HEADER_COLOR = "TableHeaderColor";
   private static final String TABLE_HEADER_TEXT_COLOR = "TableHeaderTextColor";
   private static final String TABLE_HEADER_FONT_NAME = "TableHeaderFontName";
   private static final String TABLE_HEADER_FONT_POINTS = "TableHeaderFontPoints";
   private static final String AUX_TEXT_1_COLOR = "AuxText1Color";
   private static final String AUX_TEXT_2_COLOR = "AuxText2Color";

   /**
    * Keys for the two function buttons, each with a URL, a label and an image source, plus the
    * passkey label text.
    */
   private static final String PRIMARY_FUNCTION_URL = "PrimaryFunctionUrl";
   private static final String PRIMARY_FUNCTION_LABEL = "PrimaryFunctionLabel";
   private static final String PRIMARY_FUNCTION_IMAGE_SRC = "PrimaryFunctionImageSrc";
   private static final String SECONDARY_FUNCTION_URL = "SecondaryFunctionUrl";
   private static final String SECONDARY_FUNCTION_LABEL = "SecondaryFunctionLabel";
   private static final String SECONDARY_FUNCTION_IMAGE_SRC = "SecondaryFunctionImageSrc";
   private static final String PASSKEY_LABEL_TEXT = "PasskeyLabelText";

   /**
    * Sharing keys: the link service, the text placed before forwarded content for each channel,
    * the photo-sharing text and the photo overlay.
    */
   private static final String SHARING_LINK_SERVICE_URL = "SharingLinkServiceURL";
   private static final String CONTENT_FWD_PREAMBLE = "ContentFwdPreamble";
   private static final String FACEBOOK_FWD_PREAMBLE = "FacebookFwdPreamble";
   private static final String TWITTER_FWD_PREAMBLE = "TwitterFwdPreamble";
   private static final String PHOTO_SHARING_PREAMBLE = "PhotoSharingPreamble";
   private static final String PHOTO_OVERLAY = "PhotoOverlay";

   /**
    * Keys for outside services, all read as plain strings. Of these, only FacebookAppId is also
    * copied into a static field.
    */
   private static final String FACEBOOK_APP_ID = "FacebookAppId";
   private static final String TWITTER_CONSUMER_KEY = "TwitterConsumerKey";
   private static final String TWITTER_CONSUMER_SECRET = "TwitterConsumerSecret";
   private static final String GOOGLE_ANALYTICS_ID = "GoogleAnalyticsID";
   private static final String BALLY_GOOGLE_ANALYTICS_ID = "BallyGoogleAnalyticsID";
   private static final String ADJUST_APP_TOKEN = "AdjustAppToken";
   private static final String LOCAL_NOTIFICATIONS_CID = "LocalNotificationsCID";

   /**
    * Defaults for the map screen, all kept as strings.
    */
   private static final String DEFAULT_MAP_LIST_ID = "DefaultMapListID";
   private static final String DEFAULT_MAP_BUTTON_TEXT = "DefaultMapButtonText";
   private static final String DEFAULT_MAP_VIEW = "DefaultMapView";

   /**
    * After the map constructor or readObject, none of these lists nor the briefcase map is null;
    * only contentToolBar may be.
    */
   private ArrayList<TabConfiguration> tabs;
   /**
    * Keyed by BriefcaseItem.getGroup(), so at most one item per group is kept.
    */
   private HashMap<String, BriefcaseItem> briefcaseItems;
   private ArrayList<PopupConfiguration> appStartPopups;
   private ArrayList<PopupConfiguration> scheduledPopups;
   private ArrayList<PasskeyMetaTags> passkeyMetaTags;
   private ContentToolBar contentToolBar;
   /**
    * Read with SafeCast.toDate from the map and stored in the stream as milliseconds since the
    * epoch.
    */
   private Date lastModifiedDate;

   /**
    * forceCacheOnlyMode, trackUserLocation and postUserLocationURL are mirrored into statics; the
    * other flags live only in the instance.
    */
   private boolean forceCacheOnlyMode;
   private boolean trackUserLocation;
   private String postUserLocationURL;
   private boolean pushEnabled;
   private boolean geoFencingSupported;
   private boolean displayCellSeparator;

   /**
    * The rating prompt flag, its message and its three triggers are copied exactly as read.
    * Nothing in this class checks them against each other.
    */
   private boolean appStoreRatingPrompt;
   private String appStoreRatingPromptMessage;
   private int appStoreRatingPromptDaysCountTrigger;
   private int appStoreRatingPromptSessionCountTrigger;
   private int appStoreRatingPromptContentCountTrigger;
   private int latestAppVersion;
   private String appDownloadURL;

   private String clientName;
   private String headerImage;
   private String logoImage;
   private String backgroundColor;
   private String navBarTint;
   private String categoryButtonColor;
   private String contentToolbarTintColor;

   private String sectionTabBarStyle;
   private String sectionTabBarColor;
   private String sectionTabBarFontName;
   /**
    * Stored after Utils.toFontPoints, so the getters and the stream carry the converted size,
    * never the raw configured number.
    */
   private double sectionTabBarFontPoints;
   private String sectionTabBarImageSrc;
   private String sectionTabBarOpenImageSrc;
   private String carouselSectionTabBarImageLeft;
   private String carouselSectionTabBarImageRight;

   private String tableCellColor;
   private String tableTextPrimaryColor;
   private String tableTextSecondaryColor;
   private String tableCellSeparatorColor;
   private String tableCellPrimaryFontName;
   /**
    * Holds the same converted form as sectionTabBarFontPoints, as does every other FontPoints
    * field.
    */
   private double tableCellPrimaryFontPoints;
   private String tableCellSecondaryFontName;
   private double tableCellSecondaryFontPoints;
   private String tableHeaderColor;
   private String tableHeaderTextColor;
   private String tableHeaderFontName;
   private double tableHeaderFontPoints;
   private String auxText1Color;
   private String auxText2Color;

   /**
    * Two function buttons, each described by a URL, a label and an image source.
    */
   private String primaryFunctionUrl;
   private String primaryFunctionLabel;
   private String primaryFunctionImageSrc;
   private String secondaryFunctionUrl;
   private String secondaryFunctionLabel;
   private String secondaryFunctionImageSrc;
   private String passkeyLabelText;

   private String sharingLinkServiceURL;
   private String contentFwdPreamble;
   private String facebookFwdPreamble;
   private String twitterFwdPreamble;
   private String photoSharingPreamble;
   private String photoOverlay;

   /**
    * The instance value behind the static facebookAppId. After setStaticSettings, getFacebookAppId
    * and the static return the same string.
    */
   private String facebookApplicationId;
   private String twitterConsumerKey;
   private String twitterConsumerSecret;
   private String googleAnalyticsID;
   private String ballyGoogleAnalyticsID;
   private String adjustAppToken;
   private String localNotificationsCID;

   private String defaultMapListID;
   private String defaultMapButtonText;
   private String defaultMapView;

   /**
    * Leaves every field at its Java default and does not touch the statics. Java deserialization
    * does not run this constructor; readObject fills the fields instead.
    */
   public ApplicationConfiguration() {
   }

   /**
    * Constructor for Deserializing json. Missing strings become "", missing numbers 0, a missing
    * date the epoch, missing lists empty lists; a missing content toolbar stays null.
    *
    * @param data
    */
   @SuppressWarnings("unchecked")
   public ApplicationConfiguration(Map<String, ?> data) {

      // Tabs are created in the order of the SectionTabs list, and that order is what getTabs and
      // sectionTabs expose.
      tabs = new ArrayList<TabConfiguration>();
      List<Map<String, Object>> tabsData = SafeCast.to(data.get(SECTION_TABS));
      if (tabsData != null) {
         for (Map<String, Object> tabData : tabsData) {
            tabs.add(new TabConfiguration(tabData));
         }
      }

      // The briefcase is keyed by group (BriefcaseItem.BRIEFCASE_GROUP_*).
      briefcaseItems = new HashMap<String, BriefcaseItem>();
      // A later item whose group matches an earlier one replaces it. For example, items with
      // groups A, B, A leave two entries, with A holding the third item.
      List<Map<String, Object>> briefcaseData = SafeCast.to(data.get(BRIEFCASE_ITEMS));
      if (briefcaseData != null) {
         for (Map<String, Object> itemData : briefcaseData) {
            BriefcaseItem item = new BriefcaseItem(itemData);
            briefcaseItems.put(item.getGroup(), item);
         }
      }

      // Both popup lists are read by the same helper, and each gets its own new list.
      appStartPopups = readPopups(data.get(APP_START_POPUPS));
      scheduledPopups = readPopups(data.get(SCHEDULED_POPUPS));

      // Meta tags keep the order they have in the list.
      passkeyMetaTags = new ArrayList<PasskeyMetaTags>();
      List<Map<String, Object>> metaTagsData = SafeCast.to(data.get(PASSKEY_META_TAGS));
      if (metaTagsData != null) {
         for (Map<String, Object> metaTagData : metaTagsData) {
            passkeyMetaTags.add(new PasskeyMetaTags(metaTagData));
         }
      }

      // Unlike the lists above, no empty toolbar is made when SafeCast.to gives null.
      Map<String, ?> toolBarData = SafeCast.to(data.get(CONTENT_TOOL_BAR));
      if (toolBarData != null) {
         contentToolBar = new ContentToolBar(toolBarData);
      }

      // writeObject calls getTime on this date, which is why the absent case must give the epoch
      // rather than null.
      lastModifiedDate = SafeCast.toDate(data.get(LAST_MODIFIED));

      // Only trackUserLocation, forceCacheOnlyMode and the URL read below feed the static mirrors.
      forceCacheOnlyMode = SafeCast.toBool(data.get(FORCE_CACHE_ONLY_MODE));
      trackUserLocation = SafeCast.toBool(data.get(TRACK_USER_LOCATION));
      postUserLocationURL = SafeCast.toString(data.get(POST_USER_LOC_URL));
      pushEnabled = SafeCast.toBool(data.get(PUSH_ENABLED));
      geoFencingSupported = SafeCast.toBool(data.get(GEO_FENCING_SUPPORTED));
      displayCellSeparator = SafeCast.toBool(data.get(DISPLAY_CELL_SEPARATOR));

      appStoreRatingPrompt = SafeCast.toBool(data.get(APP_STORE_RATING_PROMPT));
      appStoreRatingPromptMessage = SafeCast.toString(data.get(APP_STORE_RATING_PROMPT_MESSAGE));
      appStoreRatingPromptDaysCountTrigger = SafeCast.toInt(data.get(APP_STORE_RATING_PROMPT_DAYS_COUNT_TRIGGER));
      appStoreRatingPromptSessionCountTrigger = SafeCast.toInt(data.get(APP_STORE_RATING_PROMPT_SESSION_COUNT_TRIGGER));
      appStoreRatingPromptContentCountTrigger = SafeCast.toInt(data.get(APP_STORE_RATING_PROMPT_CONTENT_COUNT_TRIGGER));
      latestAppVersion = SafeCast.toInt(data.get(LATEST_APP_VERSION));
      appDownloadURL = SafeCast.toString(data.get(APP_DOWNLOAD_URL));

      // From here on, every value is a string read with SafeCast.toString, except the four font
      // sizes.
      clientName = SafeCast.toString(data.get(CLIENT_NAME));
      headerImage = SafeCast.toString(data.get(HEADER_IMAGE));
      logoImage = SafeCast.toString(data.get(LOGO_IMAGE));
      backgroundColor = SafeCast.toString(data.get(BACKGROUND_COLOR));
      navBarTint = SafeCast.toString(data.get(NAV_BAR_TINT));
      categoryButtonColor = SafeCast.toString(data.get(CATEGORY_BUTTON_COLOR));
      contentToolbarTintColor = SafeCast.toString(data.get(CONTENT_TOOLBAR_TINT_COLOR));

      sectionTabBarStyle = SafeCast.toString(data.get(SECTION_TAB_BAR_STYLE));
      sectionTabBarColor = SafeCast.toString(data.get(SECTION_TAB_BAR_COLOR));
      sectionTabBarFontName = SafeCast.toString(data.get(SECTION_TAB_BAR_FONT_NAME));
      // Font sizes are given in iOS points and turned into Android sizes here.
      sectionTabBarFontPoints = Utils.toFontPoints(SafeCast.toDouble(data.get(SECTION_TAB_BAR_FONT_POINTS)));
      sectionTabBarImageSrc = SafeCast.toString(data.get(SECTION_TAB_BAR_IMAGE_SRC));
      sectionTabBarOpenImageSrc = SafeCast.toString(data.get(SECTION_TAB_BAR_OPEN_IMAGE_SRC));
      carouselSectionTabBarImageLeft = SafeCast.toString(data.get(CAROUSEL_SECTION_TAB_BAR_IMAGE_LEFT));
      carouselSectionTabBarImageRight = SafeCast.toString(data.get(CAROUSEL_SECTION_TAB_BAR_IMAGE_RIGHT));

      tableCellColor = SafeCast.toString(data.get(TABLE_CELL_COLOR));
      tableTextPrimaryColor = SafeCast.toString(data.get(TABLE_TEXT_PRIMARY_COLOR));
      tableTextSecondaryColor = SafeCast.toString(data.get(TABLE_TEXT_SECONDARY_COLOR));
      tableCellSeparatorColor = SafeCast.toString(data.get(TABLE_CELL_SEPARATOR_COLOR));
      tableCellPrimaryFontName = SafeCast.toString(data.get(TABLE_CELL_PRIMARY_FONT_NAME));
      // Each FontPoints value goes through the same conversion as the tab bar size before it is
      // stored.
      tableCellPrimaryFontPoints = Utils.toFontPoints(SafeCast.toDouble(data.get(TABLE_CELL_PRIMARY_FONT_POINTS)));
      tableCellSecondaryFontName = SafeCast.toString(data.get(TABLE_CELL_SECONDARY_FONT_NAME));
      tableCellSecondaryFontPoints = Utils.toFontPoints(SafeCast.toDouble(data.get(TABLE_CELL_SECONDARY_FONT_POINTS)));
      tableHeaderColor = SafeCast.toString(data.get(TABLE_HEADER_COLOR));
      tableHeaderTextColor = SafeCast.toString(data.get(TABLE_HEADER_TEXT_COLOR));
      tableHeaderFontName = SafeCast.toString(data.get(TABLE_HEADER_FONT_NAME));
      tableHeaderFontPoints = Utils.toFontPoints(SafeCast.toDouble(data.get(TABLE_HEADER_FONT_POINTS)));
      auxText1Color = SafeCast.toString(data.get(AUX_TEXT_1_COLOR));
      auxText2Color = SafeCast.toString(data.get(AUX_TEXT_2_COLOR));

      primaryFunctionUrl = SafeCast.toString(data.get(PRIMARY_FUNCTION_URL));
      primaryFunctionLabel = SafeCast.toString(data.get(PRIMARY_FUNCTION_LABEL));
      primaryFunctionImageSrc = SafeCast.toString(data.get(PRIMARY_FUNCTION_IMAGE_SRC));
      secondaryFunctionUrl = SafeCast.toString(data.get(SECONDARY_FUNCTION_URL));
      secondaryFunctionLabel = SafeCast.toString(data.get(SECONDARY_FUNCTION_LABEL));
      secondaryFunctionImageSrc = SafeCast.toString(data.get(SECONDARY_FUNCTION_IMAGE_SRC));
      passkeyLabelText = SafeCast.toString(data.get(PASSKEY_LABEL_TEXT));

      sharingLinkServiceURL = SafeCast.toString(data.get(SHARING_LINK_SERVICE_URL));
      contentFwdPreamble = SafeCast.toString(data.get(CONTENT_FWD_PREAMBLE));
      facebookFwdPreamble = SafeCast.toString(data.get(FACEBOOK_FWD_PREAMBLE));
      twitterFwdPreamble = SafeCast.toString(data.get(TWITTER_FWD_PREAMBLE));
      photoSharingPreamble = SafeCast.toString(data.get(PHOTO_SHARING_PREAMBLE));
      photoOverlay = SafeCast.toString(data.get(PHOTO_OVERLAY));

      facebookApplicationId = SafeCast.toString(data.get(FACEBOOK_APP_ID));
      twitterConsumerKey = SafeCast.toString(data.get(TWITTER_CONSUMER_KEY));
      twitterConsumerSecret = SafeCast.toString(data.get(TWITTER_CONSUMER_SECRET));
      googleAnalyticsID = SafeCast.toString(data.get(GOOGLE_ANALYTICS_ID));
      ballyGoogleAnalyticsID = SafeCast.toString(data.get(BALLY_GOOGLE_ANALYTICS_ID));
      adjustAppToken = SafeCast.toString(data.get(ADJUST_APP_TOKEN));
      localNotificationsCID = SafeCast.toString(data.get(LOCAL_NOTIFICATIONS_CID));

      defaultMapListID = SafeCast.toString(data.get(DEFAULT_MAP_LIST_ID));
      defaultMapButtonText = SafeCast.toString(data.get(DEFAULT_MAP_BUTTON_TEXT));
      defaultMapView = SafeCast.toString(data.get(DEFAULT_MAP_VIEW));

      // Runs last so the statics receive the finished values. Each configuration built from a map
      // replaces the statics of the one built before it, whether or not the new one is ever used.
      setStaticSettings();
   }

   /**
    * Returns a new list on each call. When SafeCast.to gives null the list stays empty, and
    * otherwise the popups keep their list order.
    */
   private static ArrayList<PopupConfiguration> readPopups(Object popupsValue) {
      ArrayList<PopupConfiguration> res = new ArrayList<PopupConfiguration>();
      List<Map<String, Object>> popupsData = SafeCast.to(popupsValue);
      if (popupsData != null) {
         for (Map<String, Object> popupData : popupsData) {
            res.add(new PopupConfiguration(popupData));
         }
      }
      return res;
   }

   /**
    * Copies this configuration's settings into the static fields.
    */
   private void setStaticSettings() {
      facebookAppId = facebookApplicationId;
      isTrackUserLocation = trackUserLocation;
      isForceCacheOnlyMode = forceCacheOnlyMode;
      postUserLocURL = postUserLocationURL;
      // Assigning tabs shares the list, so an add or remove made through getTabs() is also seen
      // through sectionTabs.
      sectionTabs = tabs;
   }

   /**
    * Returns the live list, not a copy.
    */
   public ArrayList<TabConfiguration> getTabs() {
      return tabs;
   }

   /**
    * Maps each group to its item, so asking for a group with no item gives null, as with any
    * HashMap lookup.
    */
   public HashMap<String, BriefcaseItem> getBriefcaseItems() {
      return briefcaseItems;
   }

   public ArrayList<PopupConfiguration> getAppStartPopups() {
      return appStartPopups;
   }

   public ArrayList<PopupConfiguration> getScheduledPopups() {
      return scheduledPopups;
   }

   public ArrayList<PasskeyMetaTags> getPasskeyMetaTags() {
      return passkeyMetaTags;
   }

   public ContentToolBar getContentToolBar() {
      return contentToolBar;
   }

   public Date getLastModifiedDate() {
      return lastModifiedDate;
   }

   public boolean isForceCacheOnlyMode() {
      return forceCacheOnlyMode;
   }

   /**
    * Keeps the instance value and its static mirror in step. No other setter exists in this class,
    * so the other mirrored settings change only when a configuration is built or read.
    */
   public void setForceCacheOnlyMode(boolean forceCacheOnlyMode) {
      this.forceCacheOnlyMode = forceCacheOnlyMode;
      isForceCacheOnlyMode = forceCacheOnlyMode;
   }

   public boolean isPushEnabled() {
      return pushEnabled;
   }

   public boolean isGeoFencingSupported() {
      return geoFencingSupported;
   }

   public boolean isDisplayCellSeparator() {
      return displayCellSeparator;
   }

   public boolean isAppStoreRatingPrompt() {
      return appStoreRatingPrompt;
   }

   public String getAppStoreRatingPromptMessage() {
      return appStoreRatingPromptMessage;
   }

   public int getAppStoreRatingPromptDaysCountTrigger() {
      return appStoreRatingPromptDaysCountTrigger;
   }

   public int getAppStoreRatingPromptSessionCountTrigger() {
      return appStoreRatingPromptSessionCountTrigger;
   }

   public int getAppStoreRatingPromptContentCountTrigger() {
      return appStoreRatingPromptContentCountTrigger;
   }

   public int getLatestAppVersion() {
      return latestAppVersion;
   }

   public String getAppDownloadURL() {
      return appDownloadURL;
   }

   public String getClientName() {
      return clientName;
   }

   public String getHeaderImage() {
      return headerImage;
   }

   public String getLogoImage() {
      return logoImage;
   }

   public String getBackgroundColor() {
      return backgroundColor;
   }

   public String getNavBarTint(Context context) {
      return navBarTint;
   }

   public String getCategoryButtonColor(Context context) {
      return categoryButtonColor;
   }

   public String getContentToolbarTintColor() {
      return contentToolbarTintColor;
   }

   /**
    * "DFM-Drawer-A", "Carousel", or anything else for the action bar list.
    */
   public String getSectionTabBarStyle() {
      return sectionTabBarStyle;
   }

   public String getSectionTabBarColor(Context context) {
      return sectionTabBarColor;
   }

   public String getSectionTabBarFontName(Context context) {
      return sectionTabBarFontName;
   }

   public double getSectionTabBarFontPoints() {
      return sectionTabBarFontPoints;
   }

   public String getSectionTabBarImageSrc() {
      return sectionTabBarImageSrc;
   }

   public String getSectionTabBarOpenImageSrc() {
      return sectionTabBarOpenImageSrc;
   }

   public String getCarouselSectionTabBarImageLeft() {
      return carouselSectionTabBarImageLeft;
   }

   public String getCarouselSectionTabBarImageRight() {
      return carouselSectionTabBarImageRight;
   }

   public String getTableCellColor() {
      return tableCellColor;
   }

   public String getTableTextPrimaryColor() {
      return tableTextPrimaryColor;
   }

   public String getTableTextSecondaryColor() {
      return tableTextSecondaryColor;
   }

   public String getTableCellSeparatorColor() {
      return tableCellSeparatorColor;
   }

   public String getTableCellPrimaryFontName() {
      return tableCellPrimaryFontName;
   }

   public double getTableCellPrimaryFontPoints() {
      return tableCellPrimaryFontPoints;
   }

   public String getTableCellSecondaryFontName() {
      return tableCellSecondaryFontName;
   }

   public double getTableCellSecondaryFontPoints() {
      return tableCellSecondaryFontPoints;
   }

   public String getTableHeaderColor(Context context) {
      return tableHeaderColor;
   }

   public String getTableHeaderTextColor(Context context) {
      return tableHeaderTextColor;
   }

   public String getTableHeaderFontName() {
      return tableHeaderFontName;
   }

   public double getTableHeaderFontPoints() {
      return tableHeaderFontPoints;
   }

   public String getAuxText1Color() {
      return auxText1Color;
   }

   public String getAuxText2Color() {
      return auxText2Color;
   }

   public String getPrimaryFunctionUrl() {
      return primaryFunctionUrl;
   }

   public String getPrimaryFunctionLabel() {
      return primaryFunctionLabel;
   }

   public String getPrimaryFunctionImageSrc() {
      return primaryFunctionImageSrc;
   }

   public String getSecondaryFunctionUrl() {
      return secondaryFunctionUrl;
   }

   public String getSecondaryFunctionLabel() {
      return secondaryFunctionLabel;
   }

   public String getSecondaryFunctionImageSrc() {
      return secondaryFunctionImageSrc;
   }

   public String getPasskeyLabelText() {
      return passkeyLabelText;
   }

   public String getSharingLinkServiceURL() {
      return sharingLinkServiceURL;
   }

   public String getContentFwdPreamble() {
      return contentFwdPreamble;
   }

   public String getFacebookFwdPreamble() {
      return facebookFwdPreamble;
   }

   public String getTwitterFwdPreamble() {
      return twitterFwdPreamble;
   }

   public String getPhotoSharingPreamble() {
      return photoSharingPreamble;
   }

   public String getPhotoOverlay() {
      return photoOverlay;
   }

   public String getFacebookAppId() {
      return facebookApplicationId;
   }

   public String getTwitterConsumerKey() {
      return twitterConsumerKey;
   }

   public String getTwitterConsumerSecret() {
      return twitterConsumerSecret;
   }

   public String getGoogleAnalyticsID() {
      return googleAnalyticsID;
   }

   public String getBallyGoogleAnalyticsID() {
      return ballyGoogleAnalyticsID;
   }

   public String getAdjustAppToken() {
      return adjustAppToken;
   }

   /**
    * "" when there is no local notification group.
    */
   public String getLocalNotificationsCID() {
      return localNotificationsCID;
   }

   public String getDefaultMapListID() {
      return defaultMapListID;
   }

   public String getDefaultMapButtonText() {
      return defaultMapButtonText;
   }

   public String getDefaultMapView() {
      return defaultMapView;
   }

   /**
    * Because this method never calls defaultWriteObject, only what is written here is stored, and
    * readObject must read back exactly this sequence.
    */
   private void writeObject(ObjectOutputStream oos) throws IOException {
      // Each list is written as a count followed by its elements; readObject reads everything
      // back in this order.
      oos.writeInt(tabs.size());
      for (TabConfiguration tc : tabs) {
         // Tabs and popups go through writeObject and rely on their own serialization, while
         // briefcase items and meta tags use their serialize methods. readObject must mirror each
         // of these choices.
         oos.writeObject(tc);
      }
      // The map is walked in HashMap iteration order. That order does not matter, because
      // readObject re-keys each item by its group.
      oos.writeInt(briefcaseItems.size());
      for (BriefcaseItem item : briefcaseItems.values()) {
         item.serialize(oos);
      }
      oos.writeInt(appStartPopups.size());
      for (PopupConfiguration popup : appStartPopups) {
         oos.writeObject(popup);
      }
      oos.writeInt(scheduledPopups.size());
      for (PopupConfiguration popup : scheduledPopups) {
         oos.writeObject(popup);
      }
      oos.writeInt(passkeyMetaTags.size());
      for (PasskeyMetaTags pmt : passkeyMetaTags) {
         pmt.serialize(oos);
      }
      // May be null.
      oos.writeObject(contentToolBar);
      // The date is stored as epoch milliseconds, and readObject rebuilds it with new Date.
      oos.writeLong(lastModifiedDate.getTime());

      // Each primitive goes out with the matching typed write and must meet the same typed read at
      // the same position in readObject. Otherwise every later field is read misaligned.
      oos.writeBoolean(forceCacheOnlyMode);
      oos.writeBoolean(trackUserLocation);
      // writeUTF stores a string as modified UTF-8 behind a two-byte length. Each string field
      // must therefore be non-null and encode to at most 65535 bytes, or the write throws.
      oos.writeUTF(postUserLocationURL);
      oos.writeBoolean(pushEnabled);
      oos.writeBoolean(geoFencingSupported);
      oos.writeBoolean(displayCellSeparator);

      oos.writeBoolean(appStoreRatingPrompt);
      oos.writeUTF(appStoreRatingPromptMessage);
      oos.writeInt(appStoreRatingPromptDaysCountTrigger);
      oos.writeInt(appStoreRatingPromptSessionCountTrigger);
      oos.writeInt(appStoreRatingPromptContentCountTrigger);
      oos.writeInt(latestAppVersion);
      oos.writeUTF(appDownloadURL);

      oos.writeUTF(clientName);
      oos.writeUTF(headerImage);
      oos.writeUTF(logoImage);
      oos.writeUTF(backgroundColor);
      oos.writeUTF(navBarTint);
      oos.writeUTF(categoryButtonColor);
      oos.writeUTF(contentToolbarTintColor);

      oos.writeUTF(sectionTabBarStyle);
      oos.writeUTF(sectionTabBarColor);
      oos.writeUTF(sectionTabBarFontName);
      // Font sizes are written already converted, and readObject stores them without converting
      // again, so a round trip keeps the value unchanged.
      oos.writeDouble(sectionTabBarFontPoints);
      oos.writeUTF(sectionTabBarImageSrc);
      oos.writeUTF(sectionTabBarOpenImageSrc);
      oos.writeUTF(carouselSectionTabBarImageLeft);
      oos.writeUTF(carouselSectionTabBarImageRight);

      oos.writeUTF(tableCellColor);
      oos.writeUTF(tableTextPrimaryColor);
      oos.writeUTF(tableTextSecondaryColor);
      oos.writeUTF(tableCellSeparatorColor);
      oos.writeUTF(tableCellPrimaryFontName);
      oos.writeDouble(tableCellPrimaryFontPoints);
      oos.writeUTF(tableCellSecondaryFontName);
      oos.writeDouble(tableCellSecondaryFontPoints);
      oos.writeUTF(tableHeaderColor);
      oos.writeUTF(tableHeaderTextColor);
      oos.writeUTF(tableHeaderFontName);
      oos.writeDouble(tableHeaderFontPoints);
      oos.writeUTF(auxText1Color);
      oos.writeUTF(auxText2Color);

      oos.writeUTF(primaryFunctionUrl);
      oos.writeUTF(primaryFunctionLabel);
      oos.writeUTF(primaryFunctionImageSrc);
      oos.writeUTF(secondaryFunctionUrl);
      oos.writeUTF(secondaryFunctionLabel);
      oos.writeUTF(secondaryFunctionImageSrc);
      oos.writeUTF(passkeyLabelText);

      oos.writeUTF(sharingLinkServiceURL);
      oos.writeUTF(contentFwdPreamble);
      oos.writeUTF(facebookFwdPreamble);
      oos.writeUTF(twitterFwdPreamble);
      oos.writeUTF(photoSharingPreamble);
      oos.writeUTF(photoOverlay);

      // The instance's facebookApplicationId is written, and the static copy is rebuilt from it
      // when the stream is read.
      oos.writeUTF(facebookApplicationId);
      oos.writeUTF(twitterConsumerKey);
      oos.writeUTF(twitterConsumerSecret);
      oos.writeUTF(googleAnalyticsID);
      oos.writeUTF(ballyGoogleAnalyticsID);
      oos.writeUTF(adjustAppToken);
      oos.writeUTF(localNotificationsCID);

      oos.writeUTF(defaultMapListID);
      oos.writeUTF(defaultMapButtonText);
      // Adding a field means adding its write here and its read at the same point in readObject.
      // Streams written before such a change are then read misaligned.
      oos.writeUTF(defaultMapView);
   }

   /**
    * Reads the fields in the order writeObject wrote them, then sets the static settings again,
    * since statics are not part of the stream.
    */
   private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
      // The stored count sizes the list up front and bounds the loop.
      int size = ois.readInt();
      tabs = new ArrayList<TabConfiguration>(size);
      for (int i = 0; i < size; i++) {
         tabs.add((TabConfiguration) ois.readObject());
      }
      size = ois.readInt();
      // Each item is keyed again by its group, which rebuilds the map that writeObject walked.
      briefcaseItems = new HashMap<String, BriefcaseItem>();
      for (int i = 0; i < size; i++) {
         BriefcaseItem item = BriefcaseItem.deserialize(ois);
         briefcaseItems.put(item.getGroup(), item);
      }
      size = ois.readInt();
      appStartPopups = new ArrayList<PopupConfiguration>(size);
      for (int i = 0; i < size; i++) {
         appStartPopups.add((PopupConfiguration) ois.readObject());
      }
      size = ois.readInt();
      scheduledPopups = new ArrayList<PopupConfiguration>(size);
      for (int i = 0; i < size; i++) {
         scheduledPopups.add((PopupConfiguration) ois.readObject());
      }
      size = ois.readInt();
      passkeyMetaTags = new ArrayList<PasskeyMetaTags>(size);
      for (int i = 0; i < size; i++) {
         passkeyMetaTags.add(PasskeyMetaTags.deserialize(ois));
      }
      // A toolbar written as null is read back as null.
      contentToolBar = (ContentToolBar) ois.readObject();
      // Rebuilds the date from the stored milliseconds.
      lastModifiedDate = new Date(ois.readLong());

      // Reading a boolean where writeObject wrote an int, or the reverse, shifts every field that
      // follows. Each read type must match the write at the same position.
      forceCacheOnlyMode = ois.readBoolean();
      trackUserLocation = ois.readBoolean();
      postUserLocationURL = ois.readUTF();
      pushEnabled = ois.readBoolean();
      geoFencingSupported = ois.readBoolean();
      displayCellSeparator = ois.readBoolean();

      appStoreRatingPrompt = ois.readBoolean();
      appStoreRatingPromptMessage = ois.readUTF();
      appStoreRatingPromptDaysCountTrigger = ois.readInt();
      appStoreRatingPromptSessionCountTrigger = ois.readInt();
      appStoreRatingPromptContentCountTrigger = ois.readInt();
      latestAppVersion = ois.readInt();
      appDownloadURL = ois.readUTF();

      clientName = ois.readUTF();
      headerImage = ois.readUTF();
      logoImage = ois.readUTF();
      backgroundColor = ois.readUTF();
      navBarTint = ois.readUTF();
      categoryButtonColor = ois.readUTF();
      contentToolbarTintColor = ois.readUTF();

      sectionTabBarStyle = ois.readUTF();
      sectionTabBarColor = ois.readUTF();
      sectionTabBarFontName = ois.readUTF();
      // Read as stored, with no second toFontPoints call.
      sectionTabBarFontPoints = ois.readDouble();
      sectionTabBarImageSrc = ois.readUTF();
      sectionTabBarOpenImageSrc = ois.readUTF();
      carouselSectionTabBarImageLeft = ois.readUTF();
      carouselSectionTabBarImageRight = ois.readUTF();

      tableCellColor = ois.readUTF();
      tableTextPrimaryColor = ois.readUTF();
      tableTextSecondaryColor = ois.readUTF();
      tableCellSeparatorColor = ois.readUTF();
      tableCellPrimaryFontName = ois.readUTF();
      tableCellPrimaryFontPoints = ois.readDouble();
      tableCellSecondaryFontName = ois.readUTF();
      tableCellSecondaryFontPoints = ois.readDouble();
      tableHeaderColor = ois.readUTF();
      tableHeaderTextColor = ois.readUTF();
      tableHeaderFontName = ois.readUTF();
      tableHeaderFontPoints = ois.readDouble();
      auxText1Color = ois.readUTF();
      auxText2Color = ois.readUTF();

      primaryFunctionUrl = ois.readUTF();
      primaryFunctionLabel = ois.readUTF();
      primaryFunctionImageSrc = ois.readUTF();
      secondaryFunctionUrl = ois.readUTF();
      secondaryFunctionLabel = ois.readUTF();
      secondaryFunctionImageSrc = ois.readUTF();
      passkeyLabelText = ois.readUTF();

      sharingLinkServiceURL = ois.readUTF();
      contentFwdPreamble = ois.readUTF();
      facebookFwdPreamble = ois.readUTF();
      twitterFwdPreamble = ois.readUTF();
      photoSharingPreamble = ois.readUTF();
      photoOverlay = ois.readUTF();

      facebookApplicationId = ois.readUTF();
      twitterConsumerKey = ois.readUTF();
      twitterConsumerSecret = ois.readUTF();
      googleAnalyticsID = ois.readUTF();
      ballyGoogleAnalyticsID = ois.readUTF();
      adjustAppToken = ois.readUTF();
      localNotificationsCID = ois.readUTF();

      defaultMapListID = ois.readUTF();
      defaultMapButtonText = ois.readUTF();
      defaultMapView = ois.readUTF();

      // A configuration read from a stream therefore replaces any statics left by a configuration
      // built earlier.
      setStaticSettings();
   }
}
