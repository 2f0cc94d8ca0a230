/*
 * Holds the descriptive and display settings of one content item, filled from a keyed map by one
 * constructor and read through getters and a few setters. It also has its own stream format:
 * serialize writes a fixed sequence of fields and deserialize reads them back in the same order,
 * with the five zoom and reference fields placed last so that shorter records still load. hashCode
 * and equals treat two headers as the same when they share a cid, while deepEquals compares most
 * display fields. deepCopy, serialize and deserialize all cover the same field set, which leaves
 * out hasContent, disableAppRefresh, animate, the two tweet fields, geoFences, geoFenceType and
 * multipleLocationsTimeout.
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ContentHeader implements Serializable {
	
	/**
	 * Leaves every field at its declared default: strings, dates and geoFences null, numbers zero
	 * except the explicit 0.0 coordinates, and flags false. deepCopy and deserialize start from
	 * this state and then assign fields one by one.
	 */
	public ContentHeader() {}
	
	/**
	 * Reads each field from data under its key constant and converts it through SafeCast. data
	 * must be non-null because get is called on it directly. hasContent is the only conversion
	 * here that is given an explicit fallback, true; the other flags use the one-argument toBool.
	 */
	public ContentHeader(Map<String, ?> data) {
		title = SafeCast.toString(data.get(TITLE));
		summary = SafeCast.toString(data.get(SUMMARY));
		image = SafeCast.toString(data.get(IMAGE_SRC));
		cid = SafeCast.toString(data.get(CID));
		contentDataType = SafeCast.toString(data.get(CONTENT_DATA_TYPE));
		contentType = SafeCast.toString(data.get(CONTENT_TYPE));

		date = SafeCast.toDate(data.get(DATE));
		expirationDate = SafeCast.toDate(data.get(EXPIRATION_DATE));
		colorCode = SafeCast.toString(data.get(COLOR_CODE));
		tableCellColor = SafeCast.toString(data.get(TABLE_CELL_COLOR));
		summaryImageSrc = SafeCast.toString(data.get(SUMMARY_IMAGE_SRC));

		latitude = SafeCast.toDouble(data.get(LATITUDE));
		longitude = SafeCast.toDouble(data.get(LONGITUDE));
		secondaryLatitude = SafeCast.toDouble(data.get(SECONDARY_LATITUDE));
		secondaryLongitude = SafeCast.toDouble(data.get(SECONDARY_LONGITUDE));

		hasContent = SafeCast.toBool(data.get(HAS_CONTENT), true);
		disableAppRefresh = SafeCast.toBool(data.get(DISABLE_REFRESH_ON_APP_ACTIVATION));
		forZoom = SafeCast.toBool(data.get(IS_FOR_ZOOM));
		forRating = SafeCast.toBool(data.get(IS_FOR_RATING));
		forTellFriend = SafeCast.toBool(data.get(IS_FOR_TELL_FRIEND));
		forBookmark = SafeCast.toBool(data.get(IS_FOR_BOOKMARK));

		imageHeight = SafeCast.toInt(data.get(IMAGE_HEIGHT));
		imageWidth = SafeCast.toInt(data.get(IMAGE_WIDTH));
		summaryImageHeight = SafeCast.toInt(data.get(SUMMARY_IMAGE_HEIGHT));
		forFacebook = SafeCast.toBool(data.get(IS_FOR_FACEBOOK));
		forTwitter = SafeCast.toBool(data.get(IS_FOR_TWITTER));
		hideNavBar = SafeCast.toBool(data.get(HIDE_NAV_BAR));
		disableScrolling = SafeCast.toBool(data.get(DISABLE_SCROLLING));
		
		pushDate = SafeCast.toDate(data.get(PUSH_DATE));
		
		isPopupView = SafeCast.toBool(data.get(IS_POPUP_VIEW));
		popupViewAnimation = SafeCast.toString(data.get(POPUP_VIEW_ANIMATION));
		popupViewSize = SafeCast.toString(data.get(POPUP_VIEW_SIZE));
		popupViewCornerStyle = SafeCast.toString(data.get(POPUP_VIEW_CORNER_STYLE));
		popupViewTransparency = SafeCast.toFloat(data.get(POPUP_VIEW_TRANSPARENCY));
		popupViewShowCloseButton = SafeCast.toBool(data.get(POPUP_VIEW_SHOW_NATIVE_CLOSE_BUTTON));

		zoomRadius = SafeCast.toString(data.get(ZOOM_RADIUS));
		secondaryZoomRadius = SafeCast.toString(data.get(SECONDARY_ZOOM_RADIUS));
		intervalToSecondaryRadius = SafeCast.toInt(data.get(SECONDARY_RADIUS_INTERVAL));
		displayInterval = SafeCast.toString(data.get(DISPLAY_INTERVAL));
		externalReference = SafeCast.toString(data.get(EXTERNAL_REFERENCE));
		
		// The value under MULTIPLE_LOCATIONS is taken as a list of maps, one map per geofence.
		final List<Map<String, Object>> geoFenceMetaData =
				SafeCast.to(data.get(MULTIPLE_LOCATIONS));
		
		// geoFences is created even when the lookup yields null, so a header built by this
		// constructor returns an empty list from getGeoFences rather than null. Headers from the
		// no-argument constructor, deepCopy or deserialize keep geoFences null.
		geoFences = new ArrayList<>();
        if (geoFenceMetaData != null) {
			// Sizes the backing array once before the adds. For example, a list of 3 maps reserves
			// room for 3 before the loop, and each map becomes one GeoFence, kept in list order.
			geoFences.ensureCapacity(geoFenceMetaData.size());
			for (Map<String, Object> geoFenceMetaDataMap : geoFenceMetaData)
				geoFences.add(new GeoFence(geoFenceMetaDataMap));
        }
        
        geoFenceType = SafeCast.toString(data.get(GEOFENCING_TYPE));
        multipleLocationsTimeout = SafeCast.toInt(data.get(MULTIPLE_LOCATIONS_TIMEOUT));
        
        // Every header built from a map starts unviewed. Only setViewed changes this flag, and
        // deepCopy and serialize carry it over.
        viewed = false;
	}
	
	/**
	 * Applies only to the standard Serializable mechanism. The hand-written serialize/deserialize
	 * format has no version number and relies on field order alone.
	 */
	private static final long serialVersionUID = -658971908765861061L;

	private static final String TAG = ContentHeader.class.getSimpleName();

	/**
	 * Map keys read by the map constructor. The private keys are used nowhere else in this class.
	 */
	private static final String CID = "CID";
	private static final String CONTENT_DATA_TYPE = "ContentDataType";
	private static final String CONTENT_TYPE = "ContentType";
	private static final String DATE = "Date";
	private static final String EXPIRATION_DATE = "ExpirationDate";
	private static final String COLOR_CODE = "ColorCode";
	private static final String LATITUDE = "Latitude";
	private static final String LONGITUDE = "Longitude";
	private static final String SECONDARY_LATITUDE = "SecondaryLatitude";
	private static final String SECONDARY_LONGITUDE = "SecondaryLongitude";
	private static final String TABLE_CELL_COLOR = "TableCellColor";
	private static final String TITLE = "Title";
	private static final String SUMMARY = "Summary";
	private static final String SUMMARY_IMAGE_SRC = "SummaryImageSrc";
	private static final String SUMMARY_IMAGE_HEIGHT = "SummaryImageHeight";
	private static final String IMAGE_SRC = "ImageSrc";
	private static final String IMAGE_HEIGHT = "ImageHeight";
	private static final String IMAGE_WIDTH = "ImageWidth";

	/**
	 * Public content-type values. No code in this class reads them, and the constructor and
	 * setContentType store contentType as given, without checking it against this list.
	 */
	public static final String CONTENT_TYPE_SMS = "SMS";
	public static final String CONTENT_TYPE_MAIL = "Email";
	public static final String CONTENT_TYPE_PHONE = "Phone";
	public static final String CONTENT_TYPE_HTML = "HTML";
	public static final String CONTENT_TYPE_STATIC = "Static";
	public static final String CONTENT_TYPE_ZAPPAR = "Zappar";
	public static final String CONTENT_TYPE_POSTCARD = "VirtualPostcards";
	public static final String CONTENT_TYPE_REDIRECT = "Redirect";
	public static final String CONTENT_TYPE_CALENDAR = "Calendar";
	public static final String CONTENT_TYPE_QR = "QR";
	public static final String CONTENT_TYPE_DOCUMENT = "Document";
	public static final String CONTENT_TYPE_STATIC_DISPLAY = "StaticDisplay";
	public static final String CONTENT_TYPE_IMAGE = "Image";
	public static final String CONTENT_TYPE_AUDIO = "Audio";
	public static final String CONTENT_TYPE_VIDEO = "Video";
	public static final String CONTENT_TYPE_GEO_LIST = "GeoList";
	public static final String CONTENT_TYPE_GEO_POSITION = "GeoPosition";
	public static final String CONTENT_TYPE_LIST = "List";
	public static final String CONTENT_TYPE_GROUP_LIST = "GroupList";
	public static final String CONTENT_TYPE_LOYALTY_LINK = "LoyaltyLink";
	public static final String CONTENT_TYPE_INDOOR_WAGERING = "BeaconsRequired";
	public static final String CONTENT_TYPE_SSID_REQUIRED = "SSIDRequired";

    public static final String CONTENT_TYPE_GAME_IAP_ROULETTE = "GameIAPRoulette";
	public static final String CONTENT_TYPE_GAME_IAP_BLACKJACK = "GameIAPBlackJack";
	public static final String CONTENT_TYPE_GAME_IAP_VIDEOPOKER = "GameIAPVideoPoker";
	public static final String CONTENT_TYPE_GAME_BLACKJACK = "GameBlackJack";
	public static final String CONTENT_TYPE_GAME_ROULETTE = "GameRoulette";
	public static final String CONTENT_TYPE_GAME_VIDEOPOKER = "GameVideoPoker";

	public static final String CONTENT_TYPE_GAME_EMERALDFALLS = "GameEmeraldFalls";
	public static final String CONTENT_TYPE_GAME_TOTALBLAST = "GameTotalBlast";
	public static final String CONTENT_TYPE_GAME_WILDHUSKIES = "GameWildHuskies";
	public static final String CONTENT_TYPE_GAME_ALL_THAT_JAZZ = "GameAllThatJazz";
	public static final String CONTENT_TYPE_PLAY_4_FUN = "Play4Fun";
	public static final String CONTENT_TYPE_HTML5Game = "HTML5Game";
	public static final String CONTENT_TYPE_WAGERING_FREE_PLAY = "MobileWageringFreePlay";
	public static final String CONTENT_TYPE_MODAL_HTML = "ModalHTML";
	public static final String CONTENT_TYPE_LIST_GRID = "ListGrid";
	public static final String CONTENT_TYPE_HTML_CALLBACK_URL = "HTMLCallbackURL";
	public static final String CONTENT_TYPE_HTML_ACTIVE_LOCATION = "HTMLActiveLocation";
	public static final String CONTENT_TYPE_HTML_PUSH_TAGS = "HTMLPushTags";
	public static final String CONTENT_TYPE_HTML_UNIQUEID = "HTMLUniqueID";

	public static final String CONTENT_TYPE_BEACONS_MAP = "BeaconsMap";
	public static final String CONTENT_TYPE_DEVICE_NAME = "DeviceName";
	
	/**
	 * More constructor keys, for the feature flags and the zoom radius settings.
	 */
	private static final String IS_FOR_ZOOM = "IsForZoom";
	private static final String IS_FOR_RATING = "IsForRating";
	private static final String IS_FOR_TELL_FRIEND = "IsForTellFriend";
	private static final String ZOOM_RADIUS = "ZoomRadius";
	private static final String SECONDARY_ZOOM_RADIUS = "SecondaryZoomRadius";
	private static final String SECONDARY_RADIUS_INTERVAL = "IntervalToSecondaryRadius";
	private static final String IS_FOR_BOOKMARK = "IsForBookmark";

	private static final String HAS_CONTENT = "HasContent";
	
	private static final String IS_FOR_FACEBOOK = "IsForFacebook";
	private static final String IS_FOR_TWITTER = "IsForTwitter";
	private static final String HIDE_NAV_BAR = "HideNavigationBar";
	private static final String DISABLE_SCROLLING = "DisableNativeScrolling";
	/**
	 * ANIMATED_VIEW, USE_MULTIPLE_LOCATIONS and USE_LOCATION_AND_RADIUS are not read by this
	 * class. The public popup keys that follow are read by the constructor just like the private
	 * keys.
	 */
	public static final String ANIMATED_VIEW = "Animate";
	public static final String IS_POPUP_VIEW = "ShowInPopupView";
	public static final String POPUP_VIEW_ANIMATION = "PopupViewAnimation";
	public static final String POPUP_VIEW_SIZE = "PopupViewSize";
	public static final String POPUP_VIEW_CORNER_STYLE = "PopupViewCornersStyle";
	public static final String POPUP_VIEW_TRANSPARENCY = "PopupViewTransparency";
	public static final String POPUP_VIEW_SHOW_NATIVE_CLOSE_BUTTON = "PopupViewShowNativeCloseButton";
	private static final String DISPLAY_INTERVAL = "DisplayInterval";
	private static final String EXTERNAL_REFERENCE = "ExternalReference";

	private static final String PUSH_DATE = "PushDate";

	public static final String USE_MULTIPLE_LOCATIONS = "UseMultipleLocations";
	public static final String USE_LOCATION_AND_RADIUS = "UseLocationAndRadius";
	private static final String MULTIPLE_LOCATIONS = "GeofencingMultipleLocations";
	private static final String MULTIPLE_LOCATIONS_TIMEOUT = "MultipleLocationsTimeout";

	private static final String GEOFENCING_TYPE = "GeofencingType";

	/**
	 * Public key that the constructor reads into disableAppRefresh. That field is neither
	 * serialized nor copied.
	 */
	public static final String DISABLE_REFRESH_ON_APP_ACTIVATION = "DisableRefreshOnAppActivation";

	private String title;
	private String summary;
	private String image;
	
	private String cid;
	private String contentDataType;
	private String contentType;
	
	private Date date;
	private Date expirationDate;
	
	/**
	 * These 0.0 initial values matter only for headers built without a map, since the map
	 * constructor assigns all four coordinates.
	 */
	private double latitude = 0.0;
	private double longitude = 0.0;
	private double secondaryLatitude = 0.0;
	private double secondaryLongitude = 0.0;
	
	private String colorCode;
	private String tableCellColor;

	private String summaryImageSrc;
	
	/**
	 * hasContent and disableAppRefresh come only from the map constructor. The two getters return
	 * false for a deepCopy or deserialize result, whatever the source held.
	 */
	private boolean hasContent;
	private boolean disableAppRefresh;
	private boolean forZoom;
	private boolean forRating;
	private boolean forTellFriend;
	private boolean forBookmark;
	
	private int imageHeight;
	
	private int imageWidth;
	
	private int summaryImageHeight;
	
	private boolean forFacebook;
	private boolean forTwitter;
	private boolean hideNavBar;
	private boolean disableScrolling;
	
	/**
	 * No map key sets this. It changes only through setAnimate and is not serialized or copied, so
	 * a copy starts with false.
	 */
	private boolean animate = false;

	private Date pushDate;

	// popup view ...
	private boolean isPopupView;
	/**
	 * The popup settings are kept as raw strings and a float, with no parsing or range check here.
	 */
	private String popupViewAnimation;
	private String popupViewSize;
	private String popupViewCornerStyle;
	private float popupViewTransparency;
	private boolean popupViewShowCloseButton;
	
	private String zoomRadius;
	private String secondaryZoomRadius;
	/**
	 * Package-private, unlike its neighbours, so classes in the same package can assign it
	 * directly without a setter.
	 */
	int intervalToSecondaryRadius = 0;
	private String displayInterval; 
	private String externalReference;
	/**
	 * Set only through their setters. Neither tweet field takes part in the stream format,
	 * deepCopy or deepEquals.
	 */
	private String firstTweetUser;
	private String firstTweetMessage;
	
	/**
	 * Declared as ArrayList so the constructor can call ensureCapacity.
	 */
	private ArrayList<GeoFence> geoFences;
	
	private String geoFenceType;
	
	private int multipleLocationsTimeout;
	
	/**
	 * Excluded from equals and deepEquals, so marking a header viewed never changes how it
	 * compares.
	 */
	private boolean viewed;

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getImage() {
		return image;
	}

	public String getCid() {
		return cid;
	}
	
	public void setCid(String cid) {
		this.cid = cid;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getContentDataType() {
		return contentDataType;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public Date getDate() {
		return date;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}
		
	/**
	 * Stands in a date one year from the current moment when no usable expiration is stored. A
	 * field read back by deserialize from a null date holds new Date(0), and getTime() 0 is below
	 * 10, so this branch runs. The fallback is recomputed on each call, so two calls return
	 * slightly different dates. deepEquals compares the raw field, not this result.
	 */
	public Date getExpirationDate() {
		if(expirationDate == null || expirationDate.getTime() < 10) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, 1);
			return cal.getTime();
		}
		
		return expirationDate;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}

	public double getSecondaryLatitude() {
		return secondaryLatitude;
	}

	public double getSecondaryLongitude() {
		return secondaryLongitude;
	}

	public String getColorCode() {
		return colorCode;
	}
	
	public String getTableCellColor() {
		return tableCellColor;
	}
	
	public boolean isForZoom() {
		return forZoom;
	}
	
	public boolean isHasContent() {
		return hasContent;
	}
	
	public boolean isDisableAppRefresh() {
		return disableAppRefresh;
	}
	
	public boolean isForBookmark() {
		return forBookmark;
	}
	
	public boolean isForRating() {
		return forRating;
	}
	
	public boolean isForTellFriend() {
		return forTellFriend;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getSummaryImageHeight() {
		return summaryImageHeight;
	}

	public String getSummaryImageSrc() {
		return summaryImageSrc;
	}
	
	public boolean isViewed() {
		return viewed;
	}
	
	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}
	
	public void setContentDataType(String contentDataType) {
		this.contentDataType = contentDataType;
	}
	
	public boolean isAnimate() {
		return animate;
	}
	
	public void setAnimate(boolean animate) {
		this.animate = animate;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFirstTweetUser() {
		return firstTweetUser;
	}
	
	/**
	 * Never null after deserialize, which rebuilds it from the stored long even when the stored
	 * value is 0.
	 */
	public Date getPushDate() {
		return pushDate;
	}

	public String getZoomRadius() {
		return zoomRadius;
	}

	public String getSecondaryZoomRadius() {
		return secondaryZoomRadius;
	}

	public int getIntervalToSecondaryRadius() {
		return intervalToSecondaryRadius;
	}

	public String getDisplayInterval() {
		return displayInterval;
	}

	public String getExternalReference() {
		return externalReference;
	}

	public void setFirstTweetUser(String firstTweetUser) {
		this.firstTweetUser = firstTweetUser;
	}

	public String getFirstTweetMessage() {
		return firstTweetMessage;
	}

	public void setFirstTweetMessage(String firstTweetMessage) {
		this.firstTweetMessage = firstTweetMessage;
	}
	
	public boolean isForFacebook() {
		return forFacebook;
	}
	
	public boolean isForTwitter() {
		return forTwitter;
	}
	
	public boolean isHideNavBar() {
		return hideNavBar;
	}
	
	public boolean isDisableScrolling() {
		return disableScrolling;
	}
	
	public String getGeoFenceType() {
		return geoFenceType;
	}
	
	public int getMultipleLocationsTimeout() {
		return multipleLocationsTimeout;
	}

	public void setImageSrc(String imageSrc) {
		this.image = imageSrc;
	}

	/**
	 * Returns the internal list itself, so changes a caller makes to it show up in this header.
	 */
	public ArrayList<GeoFence> getGeoFences() {
		return geoFences;
	}
	
	public boolean isPopupView() {
		return isPopupView;
	}
	
	public String getPopupViewAnimation() {
		return popupViewAnimation;
	}
	
	public String getPopupViewSize() {
		return popupViewSize;
	}
	
	public String getPopupViewCornerStyle() {
		return popupViewCornerStyle;
	}
	
	public float getPopupViewTransparency() {
		return popupViewTransparency;
	}
	
	public boolean isPopupViewShowCloseButton() {
		return popupViewShowCloseButton;
	}

	/**
	 * Uses cid alone to stay consistent with equals. A null cid hashes to 31 * 1 + 0 = 31, and any
	 * two headers with equal cids land in the same bucket whatever their other fields.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cid == null) ? 0 : cid.hashCode());
		return result;
	}

	/**
	 * Two headers are equal when both cids are null or the cids are equal strings. Title, dates
	 * and every other field are ignored, so collections keyed on headers keep one entry per cid.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact runtime classes, so an instance of a subclass never equals a plain
		// ContentHeader even with the same cid.
		if (getClass() != obj.getClass())
			return false;
		ContentHeader other = (ContentHeader) obj;
		if (cid == null) {
			if (other.cid != null)
				return false;
		} else if (!cid.equals(other.cid))
			return false;
		return true;
	}
	
	/**
	 * Field-by-field comparison of the display settings, for telling whether a header with the
	 * same cid has changed. other must be non-null because its fields are read directly. viewed,
	 * animate, hasContent, disableAppRefresh, the tweet fields and the geofence data are not
	 * compared.
	 */
	public boolean deepEquals(ContentHeader other) {
		if (cid == null) {
			if (other.cid != null)
				return false;
		} else if (!cid.equals(other.cid))
			return false;
		if (colorCode == null) {
			if (other.colorCode != null)
				return false;
		} else if (!colorCode.equals(other.colorCode))
			return false;
		if (contentDataType == null) {
			if (other.contentDataType != null)
				return false;
		} else if (!contentDataType.equals(other.contentDataType))
			return false;
		if (contentType == null) {
			if (other.contentType != null)
				return false;
		} else if (!contentType.equals(other.contentType))
			return false;
		if (date == null) {
			if (other.date != null)
				return false;
		} else if (!date.equals(other.date))
			return false;
		// Compares the stored field, so a null expiration and a Date(0) expiration count as
		// different here, even though getExpirationDate treats both the same.
		if (expirationDate == null) {
			if (other.expirationDate != null)
				return false;
		} else if (!expirationDate.equals(other.expirationDate))
			return false;
		if (forBookmark != other.forBookmark)
			return false;
		if (forFacebook != other.forFacebook)
			return false;
		if (forTwitter != other.forTwitter)
			return false;
		if (isPopupView != other.isPopupView)
			return false;
		if(popupViewAnimation == null ? other.popupViewAnimation != null : !popupViewAnimation.equals(other.popupViewAnimation))
			return false;
		if(popupViewSize == null ? other.popupViewSize != null : !popupViewSize.equals(other.popupViewSize))
			return false;
		if(popupViewCornerStyle == null ? other.popupViewCornerStyle != null : !popupViewCornerStyle.equals(other.popupViewCornerStyle))
			return false;
		if(popupViewTransparency != other.popupViewTransparency)
			return false;
		if(popupViewShowCloseButton != other.popupViewShowCloseButton)
			return false;
		if (hideNavBar != other.hideNavBar)
			return false;
		if (disableScrolling != other.disableScrolling)
			return false;
		if (forRating != other.forRating)
			return false;
		if (forTellFriend != other.forTellFriend)
			return false;
		if (forZoom != other.forZoom)
			return false;
		if (image == null) {
			if (other.image != null)
				return false;
		} else if (!image.equals(other.image))
			return false;
		if (imageHeight != other.imageHeight)
			return false;
		if (imageWidth != other.imageWidth)
			return false;
		// Comparing bit patterns makes NaN equal to NaN, but 0.0 and -0.0 differ, because their
		// bits differ.
		if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(other.latitude))
			return false;
		if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(other.longitude))
			return false;
		if (Double.doubleToLongBits(secondaryLatitude) != Double.doubleToLongBits(other.secondaryLatitude))
			return false;
		if (Double.doubleToLongBits(secondaryLongitude) != Double.doubleToLongBits(other.secondaryLongitude))
			return false;
		if (summary == null) {
			if (other.summary != null)
				return false;
		} else if (!summary.equals(other.summary))
			return false;
		if (summaryImageHeight != other.summaryImageHeight)
			return false;
		if (summaryImageSrc == null) {
			if (other.summaryImageSrc != null)
				return false;
		} else if (!summaryImageSrc.equals(other.summaryImageSrc))
			return false;
		if (tableCellColor == null) {
			if (other.tableCellColor != null)
				return false;
		} else if (!tableCellColor.equals(other.tableCellColor))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (pushDate == null) {
			if (other.pushDate != null)
				return false;
		} else if (!pushDate.equals(other.pushDate))
			return false;
		if (zoomRadius == null) {
			if (other.zoomRadius != null)
				return false;
		} else if (!zoomRadius.equals(other.zoomRadius))
			return false;
		if (secondaryZoomRadius == null) {
			if (other.secondaryZoomRadius != null)
				return false;
		} else if (!secondaryZoomRadius.equals(other.secondaryZoomRadius))
			return false;
		if (intervalToSecondaryRadius != other.intervalToSecondaryRadius)
			return false;
		if (displayInterval == null) {
			if (other.displayInterval != null)
				return false;
		} else if (!displayInterval.equals(other.displayInterval))
			return false;
		if (externalReference == null) {
			if (other.externalReference != null)
				return false;
		} else if (!externalReference.equals(other.externalReference))
			return false;
		return true;
	}

	/**
	 * A null title or image appears as the text null, since string concatenation formats null that
	 * way.
	 */
	@Override
	public String toString() {
		return getTitle() + " " + getImage();
	}
	
	/**
	 * Writes the fields in a fixed order that deserialize reads back one for one. Adding, removing
	 * or reordering a write without the matching read shifts every later value. New fields can
	 * only go after externalReference, because older records stop before the zoom radius block.
	 */
	public void serialize(ObjectOutputStream oos) throws IOException {
		// A null string is written as "" and a null date as epoch 0. Any failure while writing is
		// logged and reaches the caller.
		try {
			oos.writeUTF(Utils.getDefault(title));
			oos.writeUTF(Utils.getDefault(summary));
			oos.writeUTF(Utils.getDefault(image));
			oos.writeUTF(Utils.getDefault(cid));
			oos.writeUTF(Utils.getDefault(contentDataType));
			oos.writeUTF(Utils.getDefault(contentType));
			oos.writeUTF(Utils.getDefault(summaryImageSrc));
			oos.writeUTF(Utils.getDefault(tableCellColor));
			oos.writeLong(Utils.getDefault(date).getTime());
			oos.writeDouble(latitude);
			oos.writeDouble(longitude);
			oos.writeDouble(secondaryLatitude);
			oos.writeDouble(secondaryLongitude);
			oos.writeUTF(Utils.getDefault(colorCode));
			oos.writeBoolean(forZoom);
			oos.writeBoolean(forRating);
			oos.writeBoolean(forFacebook);
			oos.writeBoolean(forTwitter);
			oos.writeBoolean(isPopupView);
			oos.writeUTF(Utils.getDefault(popupViewAnimation));
			oos.writeUTF(Utils.getDefault(popupViewSize));
			oos.writeUTF(Utils.getDefault(popupViewCornerStyle));
			oos.writeFloat(popupViewTransparency);
			oos.writeBoolean(popupViewShowCloseButton);
			oos.writeBoolean(hideNavBar);
			oos.writeBoolean(disableScrolling);
			oos.writeBoolean(forTellFriend);
			oos.writeBoolean(forBookmark);
			oos.writeInt(imageHeight);
			oos.writeInt(imageWidth);
			oos.writeInt(summaryImageHeight);
			oos.writeLong(Utils.getDefault(expirationDate).getTime());
			// Goes through isViewed(), which returns the field unchanged.
			oos.writeBoolean(isViewed());
			oos.writeLong(Utils.getDefault(pushDate).getTime());

			// The tail block that deserialize reads inside its own try, so older streams lacking
			// it still load.
			oos.writeUTF(Utils.getDefault(zoomRadius));
			oos.writeUTF(Utils.getDefault(secondaryZoomRadius));
			oos.writeInt(intervalToSecondaryRadius);
			oos.writeUTF(Utils.getDefault(displayInterval));
			oos.writeUTF(Utils.getDefault(externalReference));
		}catch(Exception ex){
			// Catching Exception and rethrowing it still compiles with only IOException declared,
			// because the try body can throw no other checked exception. Callers therefore see the
			// original IOException, or any unchecked exception, unchanged.
			Log.e("TAG", "", ex);
			throw ex;
		}
	}
	
	/**
	 * Copies exactly the fields that serialize writes. geoFences, geoFenceType,
	 * multipleLocationsTimeout, hasContent, disableAppRefresh, animate and the tweet fields stay
	 * at the no-argument defaults, so the copy's getGeoFences returns null.
	 */
	public ContentHeader deepCopy() {
		ContentHeader copy = new ContentHeader();
		copy.title = title;
		copy.summary = summary;
		copy.image = image;
		copy.cid = cid;
		copy.contentDataType = contentDataType;
		copy.contentType = contentType;
		copy.summaryImageSrc = summaryImageSrc;
		copy.tableCellColor = tableCellColor;
		// Date objects are shared, not cloned. A setTime call on one header's date is therefore
		// seen through the other header as well; this applies to expirationDate and pushDate too.
		copy.date = date;
		copy.latitude = latitude;
		copy.longitude = longitude;
		copy.secondaryLatitude = secondaryLatitude;
		copy.secondaryLongitude = secondaryLongitude;
		copy.colorCode = colorCode;
		copy.forZoom = forZoom;
		copy.forRating = forRating;
		copy.forFacebook = forFacebook;
		copy.forTwitter = forTwitter;
		copy.isPopupView = isPopupView;
		copy.popupViewAnimation = popupViewAnimation;
		copy.popupViewSize = popupViewSize;
		copy.popupViewCornerStyle = popupViewCornerStyle;
		copy.popupViewTransparency = popupViewTransparency;
		copy.popupViewShowCloseButton = popupViewShowCloseButton;
		copy.hideNavBar = hideNavBar;
		copy.disableScrolling = disableScrolling;
		copy.forTellFriend = forTellFriend;
		copy.forBookmark = forBookmark;
		copy.imageHeight = imageHeight;
		copy.imageWidth = imageWidth;
		copy.summaryImageHeight = summaryImageHeight;
		copy.expirationDate = expirationDate;
		copy.setViewed(isViewed());
		copy.pushDate = pushDate;

		copy.zoomRadius = zoomRadius;
		copy.secondaryZoomRadius = secondaryZoomRadius;
		copy.intervalToSecondaryRadius = intervalToSecondaryRadius;
		copy.displayInterval = displayInterval;
		copy.externalReference = externalReference;

		return copy;
	}
	
	/**
	 * Rebuilds a header by reading the values in the same order serialize wrote them. Strings come
	 * back as "" where the writer had null, and dates as new Date(0), so a round trip never
	 * restores null for these fields. The fields that serialize does not write stay at the
	 * no-argument defaults.
	 */
	public static ContentHeader deserialize(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ContentHeader res = new ContentHeader();
		res.title = ois.readUTF();
		res.summary = ois.readUTF();
		res.image = ois.readUTF();
		res.cid = ois.readUTF();
		res.contentDataType = ois.readUTF();
		res.contentType = ois.readUTF();
		res.summaryImageSrc = ois.readUTF();
		res.tableCellColor = ois.readUTF();
		// Wraps the stored millisecond count directly. A stored 0 gives the epoch date, not null.
		res.date = new Date(ois.readLong());
		res.latitude = ois.readDouble();
		res.longitude = ois.readDouble();
		res.secondaryLatitude = ois.readDouble();
		res.secondaryLongitude = ois.readDouble();
		res.colorCode = ois.readUTF();
		res.forZoom = ois.readBoolean();
		res.forRating = ois.readBoolean();
		res.forFacebook = ois.readBoolean();
		res.forTwitter = ois.readBoolean();
		res.isPopupView = ois.readBoolean();
		res.popupViewAnimation = ois.readUTF();
		res.popupViewSize = ois.readUTF();
		res.popupViewCornerStyle = ois.readUTF();
		res.popupViewTransparency = ois.readFloat();
		res.popupViewShowCloseButton = ois.readBoolean();
		res.hideNavBar = ois.readBoolean();
		res.disableScrolling = ois.readBoolean();
		res.forTellFriend = ois.readBoolean();
		res.forBookmark = ois.readBoolean();
		res.imageHeight = ois.readInt();
		res.imageWidth = ois.readInt();
		res.summaryImageHeight = ois.readInt();
		res.expirationDate = new Date(ois.readLong());
		res.setViewed(ois.readBoolean());
		res.pushDate = new Date(ois.readLong());

		// An older record ends here, without the zoom radius and the fields after it; the failed
		// read is logged and those fields keep their defaults.
		try {
			// These five reads run in order, so a stream that ends partway through leaves the
			// fields already read set and the rest at their defaults.
			res.zoomRadius = ois.readUTF();
			res.secondaryZoomRadius = ois.readUTF();
			res.intervalToSecondaryRadius = ois.readInt();
			res.displayInterval = ois.readUTF();
			res.externalReference = ois.readUTF();
		} catch (Exception ex) {
			// Any exception in the tail block is logged at debug level and swallowed, and the
			// header built so far is still returned.
			Log.d(TAG, "No zoom radius in serialized ContentHeader.");
		}

		return res;
	}
}
