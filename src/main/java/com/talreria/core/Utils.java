/*
 * Static helpers for an Android app: they map resource URLs to local file names and paths, parse
 * colors and fixed-layout dates, and read and write flags in one private SharedPreferences file.
 * They also draw button and badge graphics, start mail, SMS, call and view intents, and load fonts
 * and images through the resource manager from BaseAppHelper. An image load checks a map chosen by
 * the caller; on a miss it asks the resource manager for the URL, decodes the delivered file in
 * the callback, retries with a lower counter after a bad decode, and hands a good drawable to an
 * Action. The ImageView variant records in imagesMap which URL each view waits for, so a result
 * for any other URL is dropped. The caches, the typeface map and the date formats are static and
 * unsynchronized, and every caller in the process shares them.
 */
package com.talreria.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DataLoadCallback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Every member is static, so callers use the helpers without an instance; the only state is the
 * static maps, formats and screen sizes declared below.
 */
public final class Utils {

    private static final String TAG = "Utils";

    public static final int BUFFER_SIZE_16K = 16 * 1024;
    /**
     * Used as the buffer size when contentEquals wraps a stream and as the char buffer size in
     * toString.
     */
    public static final int BUFFER_SIZE_10K = 10 * 1024;
    public static final boolean DEBUG_MODE = true;
    public static final int CAROUSEL_MAX_NUMBER_OF_SECTIONS = 4;
    /**
     * 160 * 256 = 40960 bytes; copy allocates an array of this size on each call.
     */
    public static final int IO_BUFFER_SIZE = 160 * 256;
    public static final String PERFORMANCE_TAG = "PERF";

    public static final double CUPCACE_VERSION_CODE = 3d;
    public static final double DONUT_VERSION_CODE = 4d;
    public static final double ECLAIR_VERSION_CODE = 5d;
    public static final double FROYO_VERSION_CODE = 8d;
    public static final double GINGERBREAD_VERSION_CODE = 9d;

    /**
     * Keys inside the single preferences file named by DEEP_FIELD_PREFERENCES; each one holds one
     * value for the paired getter and setter methods below.
     */
    private static final String MAP_MODE_INITIALISED_PREF = "mapModeInitialised";
    private static final String SATELLITE_PREF = "mapMode";
    private static final String INITIALIZED_TIME_PREF = "initializedTime";
    private static final String STREET_VIEW_PREF = "streetView";
    private static final String TRAFFIC_PREF = "traffic";
    private static final String SEND_LOCATION_PREF = "sendLocation";
    /**
     * File name passed with MODE_PRIVATE by every preference method here, so all flags, times and
     * versions live in one store.
     */
    private static final String DEEP_FIELD_PREFERENCES = "DEEP_FIELD";
    private static final String LAST_VERSION = "lastVersion";
    private static final String FILES_DELETED = "fileDeleted";
    /**
     * Opaque gray: lighter returns it for black input, and the category buttons use it for their
     * 1-pixel stroke.
     */
    private static final int GRAY = 0xff666666;

    /**
     * sendEmail compares the type with equals against the HTML constant, so a caller must pass
     * that exact string to have the body converted from HTML.
     */
    public static String EMAIL_CONTENT_TYPE_PLAIN = "plain/text";
    public static String EMAIL_CONTENT_TYPE_HTML = "text/html";

    /**
     * parseDate turns every non-digit into a space before parsing, so "2012-05-03T14:07:09Z"
     * becomes "2012 05 03 14 07 09 ", which matches this pattern, trailing space included.
     * SimpleDateFormat is not thread-safe, so this shared instance must not parse on two threads
     * at once.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd HH mm ss ");

    static {
        // Parsed strings are read as GMT whatever the device time zone is.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Used by parseDate2 the same way: the input's digits must run month, day and four-digit year
     * together, then hour, minute and second, with one non-digit after each group.
     */
    private static SimpleDateFormat dateFormat2 = new SimpleDateFormat("MMddyyyy HH mm ss ");

    static {
        dateFormat2.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * No time zone is set, so getTime shows the device's local time, unlike the two GMT parse
     * formats above.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("MMM dd,yyyy hh:mma");

    public static String urlToFileName(String url) {
        String urlPostfix = url.substring(url.indexOf("/", 10));
        if (urlPostfix.contains("?") && urlPostfix.contains("hash=")) {
            // Removes "hash=" and its value up to, but not including, the next "&", so URLs that
            // differ only in that value give the same name. "/a/b?x=1&hash=abc&y=2" becomes
            // "/a/b?x=1&&y=2".
            int hashIndex = urlPostfix.indexOf("hash=");
            int hashEnd = urlPostfix.indexOf("&", hashIndex);
            String afterHash = "";
            // indexOf returns -1 when hash is the last parameter; then nothing after it is kept,
            // and "/a/b?x=1&hash=abc" becomes "/a/b?x=1&".
            if (hashEnd > 0)  {
                afterHash = urlPostfix.substring(hashEnd);
            }
            urlPostfix = urlPostfix.substring(0, hashIndex) + afterHash;
        }
        // Every slash, question mark and ampersand becomes an underscore, so "/a/b?x=1&&y=2" ends
        // as "_a_b_x=1__y=2" and the name holds no path separators.
        return urlPostfix.replaceAll("[\\/\\?\\&]", "_");
    }

    public static String convertUrlToFilePath(String url) {
        if (url.contains("?")) {
            String pk = null;
            int pkIndex = url.indexOf("pk=");
            // The value runs from just after "pk=" to the next "&", or to the end of the string
            // when no "&" follows.
            if (pkIndex > 0) {
                pkIndex += 3;
                int pkEnd = url.indexOf("&", pkIndex);
                if (pkEnd > 0) {
                    pk = url.substring(pkIndex, pkEnd);
                } else {
                    pk = url.substring(pkIndex);
                }
            }
            url = url.substring(0, url.indexOf("?"));
            url += (pk == null ? "" : ("_pk_" + pk));
        }
        return url;
    }
    
    /**
     * Same cut at the first "?" as above, but any pk value is dropped as well.
     */
    public static String convertUrlToFilePathWithoutPk(String url) {
        return (url.contains("?")) ? url.substring(0, url.indexOf("?")) : url;
    }

    /**
     * Copies through a buffer of its own, so copies on different threads don't mix. Neither
     * stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads until read returns -1, then flushes so bytes held in a buffered output reach their
        // target before the caller closes it.
        byte[] copyBuffer = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(copyBuffer)) != -1) {
            out.write(copyBuffer, 0, read);
        }
        out.flush();
    }

    /**
     * Cache for accelerate access to Integer values
     */
    final private static Map<String, Integer> colorsCache = new HashMap<String, Integer>();

    /**
     * convert color as String to int value. Speed up bu using colorsCache
     */
    public static int getColorValue(String color) {
        // Null or empty input gives 0, which is fully transparent black, and nothing is cached.
        if ((color == null) || (color.length() == 0)) {
            return 0;
        }
        // The map is keyed by the raw string, so "#fff" and "#FFF" are parsed and stored
        // separately.
        Integer result = colorsCache.get(color);
        if (result == null) {
            // Drops the first character (the "#") and ORs in an opaque alpha: "#336699" gives
            // 0xFF336699. Text that is not valid hex throws NumberFormatException, and nothing is
            // cached.
            result = (0xFF000000 | Integer.parseInt(color.substring(1), 16));
            colorsCache.put(color, result);
        }

        return result.intValue();
    }

    /**
     * convert color as String to int value. Speed up bu using colorsCache
     */
    public static int getColorValue(String color, double opacity) {
        if ((color == null) || (color.length() == 0)) {
            return 0;
        }
        // The key is the color joined to the double's text, for example "#336699" plus 0.5 gives
        // "#3366990.5", so each opacity gets its own entry, apart from the plain variant's key.
        Integer result = colorsCache.get(color + opacity);
        if (result == null) {
            // Opacity is expected in 0..1: 0.5 gives (int) 127.5 = 127 = 0x7F, so "#336699"
            // becomes 0x7F336699.
            int alpha = ((int) (255.0 * opacity)) << 24;
            result = (alpha | Integer.parseInt(color.substring(1), 16));
            colorsCache.put(color + opacity, result);
        }

        return result.intValue();
    }

    /**
     * These getters read fixed positions of a "yyyy-MM-dd HH:mm:ss" layout, such as "2012-05-03
     * 14:07:09": year 0-4, month 5-7, day 8-10, hour 11-13, minute 14-16, second 17-19. The
     * separators may be any single character. A shorter string throws
     * StringIndexOutOfBoundsException.
     */
    public static int getYear(String startTime) {
        int year = Integer.parseInt(startTime.substring(0, 4));
        return year;
    }

    public static int getMonth(String startTime) {
        int monthNumber = Integer.parseInt(startTime.substring(5, 7));
        int month = 0;
        // Turns the 1-based month into Calendar's 0-based constant: "05" gives Calendar.MAY, which
        // is 4.
        switch (monthNumber) {
        case 1:
            month = Calendar.JANUARY;
            break;
        case 2:
            month = Calendar.FEBRUARY;
            break;
        case 3:
            month = Calendar.MARCH;
            break;
        case 4:
            month = Calendar.APRIL;
            break;
        case 5:
            month = Calendar.MAY;
            break;
        case 6:
            month = Calendar.JUNE;
            break;
        case 7:
            month = Calendar.JULY;
            break;
        case 8:
            month = Calendar.AUGUST;
            break;
        case 9:
            month = Calendar.SEPTEMBER;
            break;
        case 10:
            month = Calendar.OCTOBER;
            break;
        case 11:
            month = Calendar.NOVEMBER;
            break;
        case 12:
            month = Calendar.DECEMBER;
            break;
        // A month outside 1..12 gives 13, a value that matches no Calendar month constant.
        default:
            month = 13;
        }
        return month;
    }

    public static int getDay(String startTime) {
        int day = Integer.parseInt(startTime.substring(8, 10));
        return day;
    }

    public static int getHour(String startTime) {
        int hour = Integer.parseInt(startTime.substring(11, 13));
        return hour;
    }

    public static int getMinute(String startTime) {
        int minute = Integer.parseInt(startTime.substring(14, 16));
        return minute;
    }

    public static int getSecond(String startTime) {
        int second = Integer.parseInt(startTime.substring(17, 19));
        return second;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns true while a network is still connecting, and false when there is no active
        // network.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static void showOfflineAlert(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // setCancelable(false) stops the back key and outside taps from closing the dialog, so
        // only the OK button dismisses it; the context has to be one that can show a dialog
        // window, such as an Activity.
        builder.setTitle(R.string.offlineAlert).setMessage(R.string.offlineMessage).setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True until setInitialised stores a nonzero time, and also when the stored value is 0.
     */
    public static boolean isFirstRun(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getLong(INITIALIZED_TIME_PREF, 0) == 0;
    }

    /**
     * Returns 0 if no version was ever stored. getCurrentVersion overwrites this value, so compare
     * against it before calling getCurrentVersion.
     */
    public static int getLastVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getInt(LAST_VERSION, 0);
    }

    public static int getCurrentVersion(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
            // Writes the installed version code as the new last version while reading it; on
            // NameNotFoundException nothing is written and 0 is returned.
            prefs.edit().putInt(LAST_VERSION, pInfo.versionCode).commit();
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static boolean isFilesDeleted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(FILES_DELETED, false);
    }

    /**
     * Can only set the flag to true; commit writes the change synchronously.
     */
    public static void setFilesDeleted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(FILES_DELETED, true).commit();
    }

    /**
     * Stores the current time in milliseconds; until then getInitializedTime returns new Date(0),
     * the epoch.
     */
    public static void setInitialised(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putLong(INITIALIZED_TIME_PREF, System.currentTimeMillis()).commit();
    }

    public static boolean isSendLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(SEND_LOCATION_PREF, false);
    }

    public static void setSendLocation(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(SEND_LOCATION_PREF, value).commit();
    }

    public static Date getInitializedTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        return new Date(prefs.getLong(INITIALIZED_TIME_PREF, 0));
    }

    public static void setMapMode(Context context, boolean satellite, boolean streetView, boolean traffic) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SATELLITE_PREF, satellite);
        editor.putBoolean(TRAFFIC_PREF, traffic);
        editor.putBoolean(STREET_VIEW_PREF, streetView);
        // Also marks the map mode as set, which is what makes getMapMode return an array instead
        // of null.
        editor.putBoolean(MAP_MODE_INITIALISED_PREF, true);
        editor.commit();
    }

    public static boolean[] getMapMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        boolean isInitialised = prefs.getBoolean(MAP_MODE_INITIALISED_PREF, false);
        boolean[] flags = null;
        // Returns null until setMapMode has run; otherwise the array holds satellite, street view
        // and traffic at indexes 0, 1 and 2, the same order as setMapMode's parameters.
        if (isInitialised) {
            flags = new boolean[3];
            try {
                flags[0] = prefs.getBoolean(SATELLITE_PREF, false);
            } catch (ClassCastException ex) {
                flags[0] = true;
            }
            flags[1] = prefs.getBoolean(STREET_VIEW_PREF, false);
            flags[2] = prefs.getBoolean(TRAFFIC_PREF, false);
        }
        return flags;
    }

    /**
     * Factor used to scale each RGB channel: lighter multiplies by it and darker divides by it.
     */
    private static float COLOR_CHANGE_MULTIPLIER = 1.5f;

    public static int lighter(int color) {
        int result = 0;
        // Only the RGB bits are tested, so black at any alpha gives GRAY; scaling 0 would stay 0.
        if ((color & 0xFFFFFF) == 0) {
            result = GRAY;
        } else {
            int r = (int) (Color.red(color) * COLOR_CHANGE_MULTIPLIER);
            int g = (int) (Color.green(color) * COLOR_CHANGE_MULTIPLIER);
            int b = (int) (Color.blue(color) * COLOR_CHANGE_MULTIPLIER);

            // Each channel is capped at 255, and Color.rgb drops the alpha, so the result is
            // opaque: 0x336699 gives 0xFF4C99E5 (51→76, 102→153, 153→229).
            result = Color.rgb(Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
        }

        return result;
    }

    /**
     * Divides each channel and truncates, so 153 becomes 102; the alpha is dropped and the result
     * is opaque.
     */
    public static int darker(int color) {
        int r = (int) (Color.red(color) / COLOR_CHANGE_MULTIPLIER);
        int g = (int) (Color.green(color) / COLOR_CHANGE_MULTIPLIER);
        int b = (int) (Color.blue(color) / COLOR_CHANGE_MULTIPLIER);
        return Color.rgb(Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    /**
     * Corner radius in raw pixels; GradientDrawable does not scale it by screen density.
     */
    private static float CATEGORY_BUTTON_CORNER = 5f;

    /**
     * Builds a two-state background: unchecked shows a top-to-bottom gradient from the lighter
     * color to the color, checked shows one from the color to the darker color. first and last
     * choose which corners are rounded, so a row of buttons reads as one rounded bar.
     */
    public static StateListDrawable getCategoryButtonDrawable(Resources resources, int color, boolean first,
            boolean last) {
        int lighterColor = lighter(color);
        int darkerColor = darker(color);
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { lighterColor,
                color, color });
        GradientDrawable pressedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                color, darkerColor, darkerColor });

        gd.setShape(GradientDrawable.RECTANGLE);
        pressedDrawable.setShape(GradientDrawable.RECTANGLE);

        // Corner radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // all eight values rounded means a lone button rounded on every corner.
        if (first && last) {
            gd.setCornerRadii(new float[] { CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                    CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                    CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER });
            pressedDrawable.setCornerRadii(new float[] { CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                    CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                    CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER });
        } else if (first) {
            // A first button rounds only its top-left and bottom-left corners; a button that is
            // neither first nor last keeps square corners.
            gd.setCornerRadii(new float[] { CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, 0f, 0f, 0f, 0f,
                    CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER });
            pressedDrawable.setCornerRadii(new float[] { CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, 0f, 0f, 0f,
                    0f, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER });
        } else if (last) {
            // A last button rounds only its top-right and bottom-right corners.
            gd.setCornerRadii(new float[] { 0f, 0f, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                    CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, 0f, 0f });
            pressedDrawable.setCornerRadii(new float[] { 0f, 0f, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                    CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, 0f, 0f });
        }
        gd.setStroke(1, GRAY);
        pressedDrawable.setStroke(1, GRAY);
        StateListDrawable sld = new StateListDrawable();
        // The minus sign makes the first entry match whenever the view is not checked; the second
        // entry covers the checked state.
        sld.addState(new int[] { -android.R.attr.state_checked }, gd);
        sld.addState(new int[] { android.R.attr.state_checked }, pressedDrawable);

        return sld;
    }

    /**
     * Only writes the exception to the log under tag "Utils"; nothing is sent anywhere.
     */
    public static void sendExceptionToDeveloper(Context context, Exception ex) {
        Log.e("Utils", "Error:", ex);
    }

    public static Date parseDate(String value) throws ParseException {
        // Null input gives null instead of a ParseException; text that does not fit the pattern
        // after the digit cleanup throws ParseException.
        return value == null ? null : dateFormat.parse(value.replaceAll("\\D", " "));
    }

    public static Date parseDate2(String value) throws ParseException {
        return value == null ? null : dateFormat2.parse(value.replaceAll("\\D", " "));
    }

    public static String getTime(Date date) {
        return timeFormat.format(date);
    }

    /**
     * Accepts null and ignores close errors, so it can be used in finally blocks without masking
     * the first exception.
     */
    public static void safeClose(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    public static void safeClose(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Compares the two streams byte by byte and also copies every byte of input1 into
     * input1Buffer, appending to whatever it already holds, whether or not the streams match.
     * Neither stream is closed, and input2 may be left partly read.
     */
    public static boolean contentEquals(InputStream input1, InputStream input2, ByteArrayBuffer input1Buffer)
            throws IOException {
        if (!(input1 instanceof BufferedInputStream)) {
            // Streams are wrapped when needed because the loop reads a single byte per call.
            input1 = new BufferedInputStream(input1, Utils.BUFFER_SIZE_10K);
        }
        if (!(input2 instanceof BufferedInputStream)) {
            input2 = new BufferedInputStream(input2, Utils.BUFFER_SIZE_10K);
        }

        // Trace for "abc" against "abd": a and b match and are appended; c differs from d, so the
        // loop breaks, and the drain below appends c, leaving "abc" in the buffer and returning
        // false.
        int ch = input1.read();
        boolean res = true;
        while (-1 != ch) {
            int ch2 = input2.read();
            if (ch != ch2) {
                res = false;
                break;
            }
            input1Buffer.append(ch);
            ch = input1.read();
        }

        if (!res) {
            // need to read input1 fully
            while (-1 != ch) {
                input1Buffer.append(ch);
                ch = input1.read();
            }
        } else {
            // compare length to check is it the end of stream
            int ch2 = input2.read();
            // When input1 ends first, any extra byte left in input2 still makes the result false,
            // so "ab" against "abc" is unequal.
            if (ch2 != -1) {
                res = false;
            }

        }

        return res;
    }


    public static void sendEmail(Context context, String address) {
        sendEmail(context, address, "", "", EMAIL_CONTENT_TYPE_PLAIN);
    }

    /**
     * Sends an ACTION_SEND intent through a chooser titled with send_mail_title; the single
     * address becomes the EXTRA_EMAIL array. A null type throws NullPointerException at the equals
     * check.
     */
    public static void sendEmail(Context context, String address, String subject, String body, String type) {

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType(type);

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        // For HTML, Html.fromHtml turns the body into styled text; any other type sends the body
        // string as it is.
        if (type.equals(EMAIL_CONTENT_TYPE_HTML)) {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
        } else {
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        }
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_mail_title)));
    }

    public static void sendSMS(Context context, String address, String message) {
        // The "sms:" URI carries the recipient and the "sms_body" extra the text; the chooser lets
        // the user pick the messaging app.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + address));
        intent.putExtra("sms_body", message);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_sms_title)));
    }

    public static void callPhoneNumber(Context context, Uri phoneNum) {
        // ACTION_CALL dials at once with no confirmation screen and needs the CALL_PHONE
        // permission.
        Intent intent = new Intent(Intent.ACTION_CALL, phoneNum);
        context.startActivity(intent);
    }

    /**
     * Converts a dp value (the parameter named pixels) using the current density, with +0.5 for
     * rounding. With a null context the scale is 1, so 10 gives 10.
     */
    public static int fromDipToPixels(Context context, int pixels) {
        float scale = 1;
        if (context != null) {
            scale = context.getResources().getDisplayMetrics().density;
            // A width-based scale that treats 320 pixels as the base width; 720 pixels gives 2.25.
            float sizeBasedScale = getScreenWidth(context) / (float) 320;
            if (!App.getDeviceFeatures().isTablet()) {
                if (scale != sizeBasedScale) {
                    // On non-tablets this overwrites the density of the shared DisplayMetrics,
                    // which affects every later reader of those resources. This call still uses
                    // the old scale: on a 720-pixel-wide screen with density 2.0, 10 gives 20 the
                    // first time and 23 afterwards.
                    context.getResources().getDisplayMetrics().density = sizeBasedScale;
                }
            }
        }
        return (int) (pixels * scale + 0.5f);
    }

    public static void viewDownloadedFile(Context context, DownloadedFile df) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Builds a file URI from the local path and pairs it with the file's MIME type, so the
        // chooser offers apps registered for that type.
        Uri data = Uri.fromFile(new File(df.getLocalPath()));
        intent.setDataAndType(data, df.getMimeType());
        // The chooser title formats the open string with the content type, or with the document
        // string when the type is null.
        context.startActivity(Intent.createChooser(
                intent,
                context.getString(R.string.open,
                        df.getContentType() == null ? context.getString(R.string.document) : df.getContentType())));
    }

    public static File getResourceFile(Context context, String filePath) {
        File filesDir = context.getFilesDir();
        String surl = context.getString(R.string.service_url);
        if (filePath.startsWith(surl)) {
            filesDir = new File(filesDir, "ContentService");
            filePath = filePath.substring(surl.length());
        } else {
            filesDir = new File(filesDir, "http");
            if (filePath.startsWith("http://")) {
                filePath = filePath.substring("http://".length());
            }
            try {
                // The .nomedia marker keeps the media scanner out of cached content; createNewFile
                // fails while the "http" directory is missing, and that failure is ignored.
                new File(filesDir, ".nomedia").createNewFile();
            } catch (Exception e) {
            }
        }
        File file = null;
        int lastSlashIndex = filePath.lastIndexOf("/");
        // After prefix stripping a path with no slash has no directory part, so no file is
        // returned.
        if (lastSlashIndex < 0) {
            Log.e("ResourceManager", "wrong file path - probably relative: " + filePath);
        } else {
            File rootDir = new File(filesDir, filePath.substring(0, lastSlashIndex));
            // All missing parent directories are created so the caller can write the file straight
            // away.
            if (!rootDir.exists()) {
                rootDir.mkdirs();
            }

            try {
                new File(rootDir, ".nomedia").createNewFile();
            } catch (Exception e) {
            }

            // Trace: "host/img/a.png" has its last slash at index 8, giving directory "host/img"
            // and file name "a.png".
            file = new File(rootDir, filePath.substring(lastSlashIndex + 1));
        }
        return file;
    }

    @SuppressWarnings("deprecation")
    public static float getAndroidVersion() {
        String ver = Build.VERSION.SDK;
        // The SDK string holds the API level, so "8" gives 8.0f, comparable with
        // FROYO_VERSION_CODE and the other version constants.
        float fver = Float.valueOf(ver);
        return fver;
    }

    /**
     * Caches fonts by name; a key may map to null during a load or to Typeface.DEFAULT after a
     * failed one, so containsKey is what tells tried names apart from new ones.
     */
    private static Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /**
     * Looks up a font by name: first the cache, then the asset "<name lowercased>.ttf", then a
     * download from fonts_url. Null or empty names give null.
     */
    public static Typeface getTypeface(Context context, final String fontName) {
        Typeface result = null;
        if ((fontName != null) && (!"".equals(fontName))) {
            result = typefaces.get(fontName);
            // Loads only when the name was never tried; a key already present is served from the
            // map as is, even when its value is null.
            if ((result == null) && (!typefaces.containsKey(fontName))) {
                try {
                    // "Roboto" looks for the asset "roboto.ttf"; a missing asset throws, and the
                    // catch records null for the name.
                    result = Typeface.createFromAsset(context.getAssets(), fontName.toLowerCase() + ".ttf");
                    typefaces.put(fontName, result);
                } catch (Exception ex) {
                    typefaces.put(fontName, null);
                }

                if (result == null) {
                    // font is not bounded - download and use it
                    try {
                        // The callback runs inside the resource manager's loadData, so whether the
                        // downloaded font is in the map right after this call depends on when that
                        // callback fires.
                        BaseAppHelper.getResourceManager().loadData(
                                context.getString(R.string.fonts_url) + "/" + fontName.toLowerCase() + ".ttf",
                                new DataLoadCallback() {
                                    @TargetApi(Build.VERSION_CODES.DONUT)
                                    @Override
                                    public void onLoad(InputStream data, File file, Date lastModified,
                                            boolean newlyLoaded, boolean isFromPreBundle) throws Exception {
                                        try {
                                            BufferedReader br = new BufferedReader(new InputStreamReader(data));
                                            String line = br.readLine();
                                            // A first line with "Request Error" is taken as an
                                            // error reply and no typeface is made; an empty stream
                                            // makes readLine return null, and the resulting
                                            // exception is logged as an incorrect font.
                                            if (!line.contains("Request Error")) {
                                                safeClose(data);
                                                // The typeface is built from the file the resource
                                                // manager delivers, not from the stream, which is
                                                // closed first.
                                                if ((file != null) && file.exists()) {
                                                    Typeface typeface = Typeface.createFromFile(file);
                                                    typefaces.put(fontName, typeface);
                                                }
                                            }

                                        } catch (Exception ex) {
                                            Log.e(TAG, "incorrect font");
                                        }
                                    }

                                    @Override
                                    public void inaccessible() {
                                    }

                                    @Override
                                    public void finish() {

                                    }
                                }, false, null);
                    } catch (Exception ex) {
                        Log.e(TAG, "unable to download font");
                    }

                    // If onLoad has already stored a typeface, it is returned now; otherwise
                    // DEFAULT is stored, this call returns null, and later calls get DEFAULT until
                    // a late onLoad replaces it.
                    result = typefaces.get(fontName);
                    if (result == null) {
                        typefaces.put(fontName, Typeface.DEFAULT);
                    }
                }
            }
        }

        return result;
    }

    public static boolean isEmpty(String string) {
        return ((string == null) || (string.length() == 0));
    }

    public static String getDefault(String s) {
        return s == null ? "" : s;
    }

    public static Date getDefault(Date date) {
        return date == null ? new Date(0) : date;
    }

    public static double toFontPoints(double in) {
        // Math.round returns a long, so the division by 2 drops any half: 12 gives round(21.36) =
        // 21, then 21 / 2 = 10, returned as 10.0.
        return Math.round(2 * in * 0.89) / 2;
    }

    public static int getScreenWidth(Context context) {
        // Falls back to 240 if reading the metrics throws, for example with a null context;
        // getScreenHeight falls back to 320 the same way.
        int width = 240;
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            width = dm.widthPixels;
        } catch (Throwable t) {
            // do nothing
        }
        return width;
    }

    public static int getScreenHeight(Context context) {
        int height = 320;
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            height = dm.heightPixels;
        } catch (Throwable t) {
            // do nothing
        }
        return height;
    }

    public static float getDisplayHeight(Activity activity) {
        Display currentDisplay = activity.getWindowManager().getDefaultDisplay();
        float dw = currentDisplay.getWidth();
        float dh = currentDisplay.getHeight();
        // Returns the height in pixels of the activity's default display, as a float.
        return dh;
    }

    public static final String toString(InputStream stream) throws IOException {
        int n;
        final StringWriter sw = new StringWriter();
        // Decodes with the platform default charset and reads to the end; the stream is left open
        // for the caller.
        final InputStreamReader reader = new InputStreamReader(stream);
        final char[] buffer = new char[Utils.BUFFER_SIZE_10K];
        while (-1 != (n = reader.read(buffer))) {
            sw.write(buffer, 0, n);
        }

        return sw.toString();
    }

    /**
     * Used by the sized decodeFile when a requested width or height is below 1; both stay 0 until
     * initScreenParams runs.
     */
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Stores the display size for later decodes; on any failure it stores 240 by 320.
     */
    public static void initScreenParams(Context context) {
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        } catch (Throwable t) {
            screenWidth = 240;
            screenHeight = 320;
        }
    }

    private static final String APP_FOLDER = "dfc";

    private static File getAppDir(Context context, File externalStorageDirectory) {
        File appDir = new File(externalStorageDirectory, APP_FOLDER);
        if (!appDir.exists()) {
            // mkdir creates only this one level, so the external storage root must already exist.
            appDir.mkdir();
        }
        try {
            // Adds a .nomedia marker so files here are not indexed by the media scanner; a failure
            // to create it is ignored.
            new File(appDir, ".nomedia").createNewFile();
        } catch (Exception e) {
        }
        return appDir;
    }

    /**
     * Returns the named file in the app folder on external storage, creating it empty if missing.
     * It returns null when there is no storage directory or creation fails; writing there needs
     * storage permission.
     */
    public static File getFile(Context context, String fileName) {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        File file;
        if (externalStorageDirectory != null) {

            File appDir = getAppDir(context, externalStorageDirectory);
            file = new File(appDir, fileName);
            if (!file.exists()) {
                try {
                    // createNewFile returns false if the file appeared in the meantime, which is
                    // also treated as an error here and returns null.
                    if (!file.createNewFile()) {
                        Log.e(TAG, "file creation error");
                        file = null;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "file creation error");
                    file = null;
                }
            }
        } else {
            Log.e(TAG, "no sdcard");
            file = null;
        }
        return file;
    }

    /**
     * Default cache for loaded drawables; imagesSpecialCache is a second map used by the sized
     * setSpecialDrawable. Both keep entries until the process ends.
     */
    static HashMap<String, Drawable> imagesCache = new HashMap<String, Drawable>();
    static HashMap<String, Drawable> imagesSpecialCache = new HashMap<String, Drawable>();

    // ImageView (by toString) to the url it is currently waiting for
    static HashMap<String, String> imagesMap = new HashMap<String, String>();

    /**
     * action receives a freshly decoded drawable from the resource manager's callback; fastAction
     * receives a cached one straight away, on the caller's thread.
     */
    public static interface Action {
        public void action(Drawable d);
        public void fastAction(Drawable d);
    }

    /**
     * Sized variants decode with power-of-two downsampling and allow 5 tries.
     */
    public static void setDrawable(String drawableName, int imageWidth, int imageHeight, Action action) {
        setDrawable(imagesCache, drawableName, imageWidth, imageHeight, action);
    }

    public static void setSpecialDrawable(String drawableName, int imageWidth, int imageHeight, Action action) {
        setDrawable(imagesSpecialCache, drawableName, imageWidth, imageHeight, action);
    }

    public static void setDrawable(Map<String, Drawable> cache, String drawableName, int imageWidth, int imageHeight,
            Action action) {
        setDrawable(cache, drawableName, imageWidth, imageHeight, action, 5);
    }

    /**
     * Context variants decode at full size through the context's Resources.
     */
    public static void setDrawable(String drawableName, Action action, Context context) {
        setDrawable(imagesCache, drawableName, action, context);
    }

    public static void setSpecialDrawable(String drawableName, Action action, Context context) {
        // A new empty map is passed on every call, so the lookup always misses and a successful
        // result is not kept for later calls.
        setSpecialDrawable(new HashMap<String, Drawable>(), drawableName, action, context);
    }

    public static void setSpecialDrawable(Map<String, Drawable> cache, String drawableName, Action action,
            Context context) {
        // A counter of 1 means a bad first decode leads to one more load, which reaches counter 0
        // and only logs.
        setDrawable(cache, drawableName, action, 1, context);
    }

    public static void setDrawable(Map<String, Drawable> cache, String drawableName, Action action, Context context) {
        setDrawable(cache, drawableName, action, 5, context);
    }

    /**
     * Serves a cached drawable through fastAction, or asks the resource manager to load the URL.
     * In onLoad, counters 5 down to 1 may succeed; after a bad decode the resource is cleared and
     * the method runs again with the counter lowered by one, and a run that reaches 0 only logs
     * and stops.
     */
    public static void setDrawable(final Map<String, Drawable> cache, final String drawableName, final int imageWidth,
            final int imageHeight, final Action action, final int triesCounter) {
        Drawable res = cache.get(drawableName);

        if (res == null) {
            try {
                BaseAppHelper.getResourceManager().loadData(drawableName, new DataLoadCallback() {
                    @Override
                    public void onLoad(InputStream data, File file, Date lastModified, boolean newlyLoaded,
                            boolean isFromPreBundle) {
                        try {
                            // The stream is closed before decoding because decodeFile reads from
                            // the delivered file; closing it again in finally is harmless, since
                            // safeClose ignores errors.
                            Utils.safeClose(data);
                            Drawable d = decodeFile(file, imageWidth, imageHeight);
                            // The counter is checked after the decode, so at 0 even a good
                            // drawable is discarded.
                            if (triesCounter == 0) {
                                Log.e(TAG, "setDrawable - unable to load file: " + drawableName);
                                return;
                            }
                            // A null drawable, or one reporting a negative intrinsic size (a
                            // BitmapDrawable without a decoded bitmap), counts as a failed load.
                            if ((d == null) || (d.getIntrinsicHeight() < 0) || (d.getIntrinsicWidth() < 0)) {
                                BaseAppHelper.getResourceManager().clearResource(drawableName);
                                // Retries pass imagesCache instead of the map given to this call,
                                // so an image that loads after a retry is stored in imagesCache.
                                setDrawable(imagesCache, drawableName, imageWidth, imageHeight, action, triesCounter - 1);
                            } else {
                                cache.put(drawableName, d);
                                action.action(d);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "setDrawable", ex);
                        } finally {
                            safeClose(data);
                        }
                    }

                    @Override
                    public void inaccessible() {

                    }

                    @Override
                    public void finish() {

                    }

                }, false, null);
            } catch (Exception ex) {
                Log.e(TAG, "image loading problems", ex);
            }
        } else {
            // A cache hit calls fastAction synchronously, before this method returns.
            action.fastAction(res);
        }
    }

    public static void setDrawable(final Map<String, Drawable> cache, final String drawableName, final Action action,
                                   final int triesCounter, final Context context) {
        // Same flow as the sized variant; only the decode differs, loading the full image through
        // the context's Resources.
        Drawable res = cache.get(drawableName);
        if (res == null) {
            try {
                BaseAppHelper.getResourceManager().loadData(drawableName, new DataLoadCallback() {
                    @Override
                    public void onLoad(InputStream data, File file, Date lastModified, boolean newlyLoaded,
                                       boolean isFromPreBundle) {
                        try {
                            Utils.safeClose(data);
                            Drawable d = decodeFile(file, context);
                            if (triesCounter == 0) {
                                Log.e(TAG, "setDrawable - unable to load file: " + drawableName);
                                return;
                            }
                            if ((d == null) || (d.getIntrinsicHeight() < 0) || (d.getIntrinsicWidth() < 0)) {
                                BaseAppHelper.getResourceManager().clearResource(drawableName);
                                // As above, retries use imagesCache and the same context, with the
                                // counter lowered by one.
                                setDrawable(imagesCache, drawableName, action, triesCounter - 1, context);
                            } else {
                                cache.put(drawableName, d);
                                action.action(d);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "setDrawable", ex);
                        } finally {
                            safeClose(data);
                        }
                    }

                    @Override
                    public void inaccessible() {

                    }

                    @Override
                    public void finish() {

                    }
                }, false, null);
            } catch (Exception ex) {
                Log.e(TAG, "image loading problems", ex);
            }
        } else {
            action.fastAction(res);
        }
    }

    public static void setDrawable(final Activity activity, final ImageView image, final String src, int imageWidth,
            int imageHeight) {
        setDrawable(activity, image, imagesCache, src, imageWidth, imageHeight);
    }

    public static void setDrawable(final Activity activity, final ImageView image, final Map<String, Drawable> cache,
            final String src, int imageWidth, int imageHeight) {
        // Records, under the view's toString, the URL this view now waits for; a later call for
        // the same view replaces it, so a result for the older URL is ignored.
        imagesMap.put(image.toString(), src);
        setDrawable(cache, src, imageWidth, imageHeight, new Action() {
            @Override
            public void action(final Drawable d) {
                // Lifts StrictMode checks on the thread running the load callback before posting
                // to the UI thread.
                Utils.disableThreadPolicy();
                // A freshly loaded drawable arrives on the loader's thread, so the view is updated
                // through runOnUiThread; on a cache hit fastAction runs directly on the caller's
                // thread, which must be the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fastAction(d);
                    }
                });
            }

            @Override
            public void fastAction(Drawable d) {
                final String iv = imagesMap.get(image.toString());
                // the view still waits for this url
                if (src.equals(iv)) {
                    image.setImageDrawable(d);
                    // Removes the pending entry once the view shows its image. After that, any
                    // late delivery for this view is dropped, because the lookup finds null.
                    imagesMap.remove(image.toString());
                }
            }
        });
    }

    /**
     * Decodes in two passes: first the bounds only, then the pixels with a power-of-two sample
     * size, so large images are not fully loaded. It returns null when the file is missing or
     * memory runs out.
     */
    private static Drawable decodeFile(File f, int imageWidth, int imageHeight) {
        BitmapDrawable drawable = null;
        FileInputStream bounds = null, pixels = null;
        try {
            // Requested sizes below 1 fall back to the stored screen size.
            if (imageWidth < 1) {
                imageWidth = screenWidth;
            }
            if (imageHeight < 1) {
                imageHeight = screenHeight;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds no pixels are allocated; only outWidth and outHeight are
            // filled, and an unreadable file reports -1 for both.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bounds = new FileInputStream(f), null, options);
            int width_tmp = options.outWidth, height_tmp = options.outHeight;
            int scale = 1;
            // Halves while both halves stay at or above the target: 2000 by 1600 toward 480 by 400
            // goes to 1000 by 800 (scale 2), then 500 by 400 (scale 4), then stops because 250 <
            // 480. A failed bounds read gives -1 / 2 = 0, which stops at scale 1.
            while (true) {
                if ((width_tmp / 2 < imageWidth) || (height_tmp / 2 < imageHeight)) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            // inSampleSize 4 makes the decoder keep every fourth pixel in each direction, giving
            // about 500 by 400 in the trace above.
            options2.inSampleSize = scale;

            File parent = f.getParentFile();
            try {
                new File(parent, ".nomedia").createNewFile();
            } catch (Exception e) {
            }

            // A failed pixel decode yields a null bitmap, wrapped as is, which setDrawable's
            // negative-size check then catches; this BitmapDrawable constructor takes no
            // Resources, so no density scaling is applied.
            drawable = new BitmapDrawable(BitmapFactory.decodeStream(pixels = new FileInputStream(f), null, options2));
        } catch (FileNotFoundException e) {
        } catch (OutOfMemoryError e) {
        } finally {
            safeClose(bounds);
            safeClose(pixels);
        }
        return drawable;
    }

    private static Drawable decodeFile(File f, Context context) {
        BitmapDrawable drawable = null;
        FileInputStream in = null;
        try {
            // Decodes the full image through the context's Resources, which sets the drawable's
            // density from the display; the stream is closed in finally.
            drawable = new BitmapDrawable(context.getResources(), in = new FileInputStream(f));
        } catch (FileNotFoundException e) {
        } finally {
            safeClose(in);
        }
        return drawable;
    }

    @TargetApi(9)
    public static void disableThreadPolicy() {
        try {
            // Thread policies are per thread, so permitAll affects only the thread that calls
            // this. Catching Throwable also absorbs the class-loading error on devices older than
            // API 9, where StrictMode is missing.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        } catch (Exception ex) {
        } catch (Throwable t) {
        }
    }

    public static Rect locateView(View view) {
        Rect loc = new Rect();
        int[] location = new int[2];
        if (view != null) {
            // Coordinates are relative to the screen, not to the parent; a null view yields an
            // empty Rect at 0,0.
            view.getLocationOnScreen(location);

            loc.left = location[0];
            loc.top = location[1];
            loc.right = loc.left + view.getWidth();
            loc.bottom = loc.top + view.getHeight();
        }
        return loc;
    }

    public static void sendViewToBack(final View child) {
        // The cast throws ClassCastException if the parent is not a ViewGroup, as with the root
        // view of a window.
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            // Index 0 is drawn first, so in a FrameLayout or similar parent the child ends up
            // behind its siblings.
            parent.addView(child, 0);
        }
    }

    public static void sendViewToBackWithAlphaAnimation(final View child) {
        // Moves the view exactly as sendViewToBack does; nothing here starts an animation.
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }

    /**
     * Moves the child to index 1, not to the end, so the view at index 0 stays behind it. An only
     * child goes back to index 0.
     */
    public static void bringToFront(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (null != parent) {
            // The count is read before removal, so with two children the moved child goes to index
            // 1, which is then the last slot.
            int childCount = parent.getChildCount();
            parent.removeView(child);
            parent.addView(child, childCount > 1 ? 1 : 0);
        }
    }

    static public Bitmap concatBitmap(Bitmap bm1, Bitmap bm2, int actionBarHeight) {
        // The width leaves an 88-pixel column on the left for bm1, and bm2 is drawn starting at x
        // = 88.
        int w = bm2.getWidth() + 88;
        int h = 88;
        // Height is 88 when bm1 is at least as tall as bm2, otherwise bm2's height; bm1's own
        // height never sets it.
        if (bm1.getHeight() >= bm2.getHeight()) {
            h = 88;
        } else {
            h = bm2.getHeight();
        }
        // getConfig can return null for some bitmap formats, so ARGB_8888 is used then.
        Bitmap.Config config = bm1.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap newBitmap = Bitmap.createBitmap(w, h, config);
        Canvas newCanvas = new Canvas(newBitmap);
        int diff = actionBarHeight - bm1.getHeight();
        // Centers bm1 vertically within the action bar height plus a 5-pixel offset: a 72-pixel
        // bar with a 48-pixel icon gives y = 5 + 24 / 2 = 17; this offset is used only on tablets.
        int y = 5 + diff / 2;
        if (App.getDeviceFeatures().isTablet()) {
            newCanvas.drawBitmap(bm1, 0, y, null);
        } else {
            newCanvas.drawBitmap(bm1, 0, 0, null);
        }
        newCanvas.drawBitmap(bm2, 88, 0, null);
        return newBitmap;
    }

    static public BitmapDrawable drawBadge(Context ctx, int drawableId, int count) {
        // The decoded resource is copied as a mutable ARGB_8888 bitmap because a Canvas can only
        // draw into a mutable bitmap; a resource that does not decode to a bitmap makes copy throw
        // NullPointerException.
        Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(45);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        Paint paint2 = new Paint();
        paint2.setStyle(Paint.Style.FILL_AND_STROKE);
        paint2.setColor(Color.WHITE);

        Paint paint3 = new Paint();
        paint3.setStyle(Paint.Style.FILL_AND_STROKE);
        paint3.setColor(Color.RED);

        Canvas canvas = new Canvas(bm);
        // A white circle of radius 38 under a red one of radius 33, both centered at 39,39, leaves
        // a 5-pixel white ring; all sizes are raw pixels.
        canvas.drawCircle(39f, 39f, 38f, paint2);
        canvas.drawCircle(39f, 39f, 33f, paint3);

        // Counts above 9 start further left (x = 13 instead of 24), so two digits fit in the
        // circle at the 45-pixel text size.
        if (count > 9) {
            canvas.drawText("" + count, 13, 57, paint);
        } else {
            canvas.drawText("" + count, 24, 57, paint);
        }

        return new BitmapDrawable(ctx.getResources(), bm);
    }

    public static String base64Encode(String token) {
        String value = token;
        try {
            // Encodes with the default charset and decodes as UTF-8, so on a UTF-8 device the
            // result equals the input; no Base64 step happens here.
            value = new String(token.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static Class<?> stringToClass(String fqClassName) {
        Class<?> c = null;
        try {
            // Class.forName also initializes the class; an unknown name gives null instead of an
            // exception.
            c = Class.forName(fqClassName);
        } catch (ClassNotFoundException e) {
        }

        return c;
    }

    public static String appVersion() {
        // Returns a fixed string, independent of the package version code that getCurrentVersion
        // reads.
        return "and-2.3.7.2.730";
    };

    public static String sendErrorInfoSubject() {
        return "Android Error ";
    };

    public static Map<String, String> parseHTTPHeaders(final InputStream inputStream) throws IOException {
        StringBuffer sb = new StringBuffer();

        // read up to and including the empty line that ends the header block
        while (true) {
            // Reads one byte at a time so the stream is left right after the blank line, where a
            // body would begin; each byte becomes one char.
            final int charRead = inputStream.read();
            if (charRead == -1) {
                throw new IOException("stream ended before the end of the headers");
            }

            sb.append((char) charRead);

            // After a CR the next byte is appended unchecked as the LF; a following CR marks the
            // blank line, and its LF is consumed before the loop stops.
            if ((char) charRead == '\r') {

                sb.append((char) inputStream.read());
                final int charReadAhead = inputStream.read();

                // A -1 read inside this branch is appended as a char instead of ending the loop
                // with an IOException.
                if (charReadAhead == '\r') {

                    sb.append((char) inputStream.read());
                    break;

                } else {

                    sb.append((char) charReadAhead);
                }
            }
        }

        // Splitting on CRLF yields the status line first and the header lines after it;
        // String.split drops the trailing empty strings left by the blank line.
        String[] headersArray = sb.toString().split("\r\n");

        Map<String, String> headers = new HashMap<String, String>();

        // Start from 1, skip header
        for (int i = 1; i < headersArray.length - 1; i++) {

            // A line without ": " has only one part and throws ArrayIndexOutOfBoundsException; a
            // value that itself contains ": " keeps only the text before it, and a repeated header
            // name keeps its last value.
            headers.put(headersArray[i].split(": ")[0], headersArray[i].split(": ")[1]);
        }

        return headers;
    }
}
