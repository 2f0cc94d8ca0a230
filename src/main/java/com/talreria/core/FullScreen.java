/*
 * Shows one stored photo full screen, turned upright from its EXIF orientation, and offers delete,
 * add-photo and share actions. Sharing builds a logo URL from the configured overlay URL and the
 * outlet name taken from the last passkey. A worker thread then downloads that logo through an
 * AsyncTask started on the UI thread, draws it half-transparent in the bottom-right corner of a
 * copy of the photo, writes the copy as a JPEG at the external storage root, and hands it to the
 * Facebook, Twitter or email step back on the UI thread. Static helpers for the add-photo dialog,
 * camera, gallery and file copy are shared with the thumbnails screen. Photos are stored as
 * numbered files, and each new one takes the greatest number plus one. callGallery fills the
 * static listing that saveFromGallery later reads, so it must run first.
 */
package com.talreria.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.tools.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Full-screen viewer whose static members also serve the thumbnails screen for adding photos.
 */
public class FullScreen extends SherlockBaseAppActivity {

    /**
     * Number for the next photo file, shared by the static camera and gallery helpers. It is the
     * greatest existing number plus one, or 1 when the folder is empty.
     */
    static int id = 0;
    ImageView iv;
    Button btnDelete, btnShare;
    Button btnTakePhoto;
    /**
     * Listing of the photo folder taken by callCamera or callGallery; saveFromGallery numbers its
     * copy from this same listing instead of listing the folder again.
     */
    static File[] imagesThumbnails;
    /**
     * The watermarked JPEG written by the share thread and read back on the UI thread for the
     * Twitter step.
     */
    File file;
    private String filename;
    /**
     * Copy of the last downloaded logo, or null after a failed download, set in
     * DownloadImageTask.onPostExecute.
     */
    static Bitmap logoBitmap;
    AlertDialog.Builder shareBuilder;
    /**
     * Logo URL that watermark downloads. constructURL sets it only when the overlay URL is
     * non-empty; otherwise it keeps its previous value, a single space at first.
     */
    String constructedURL = " ";
    int validUrl = 0;
    /**
     * The decoded and rotated photo on screen; the share thread watermarks this bitmap, not the
     * file on disk.
     */
    Bitmap bm;
    /**
     * Photo folder below the external storage root; the leading slash is needed because
     * fullImagesDir appends it directly to the root path.
     */
    static String folder = "/tanger";
    /**
     * Outlet name cut from the passkey in constructURL and placed into the logo URL.
     */
    String outletName = "";
    String formattedLoc = "";
    String filePath = "";

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    static final int CAMERA_REQUEST = 1;
    static final int PICK_FROM_GALLERY = 2;

    //share options
    final CharSequence[] shareOptions = {"Facebook", "Twitter", "Gmail"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photoshare_fullscreen);

        // The themed background is applied only when a configuration is available; the rest of the
        // screen is set up either way.
        ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
        if (applicationConfiguration != null) {
            initUI(applicationConfiguration);
        }

        iv = (ImageView) findViewById(R.id.fullimageView);
        btnDelete = (Button) findViewById(R.id.deletePhoto);


        //share button
        shareBuilder = new AlertDialog.Builder(this);
        btnShare = (Button) findViewById(R.id.sharePhoto);

        //add photo button
        btnTakePhoto = (Button) findViewById(R.id.btnAddPhotoFromFullScreen);

        Intent i = getIntent();
        // The extras must carry "filename", the absolute path of the photo to show.
        Bundle extras = i.getExtras();
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        // Each dimension is halved while decoding, so a 4000x3000 photo becomes a 2000x1500
        // bitmap, a quarter of the pixels.
        bfo.inSampleSize = 2;

        bfo.outWidth = 480;
        bfo.outHeight = 400;

        // getting attached intent data
        filename = extras.getString("filename");
        Log.d("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~`filename", filename);

        // displaying selected image to first screen
        int rotate = 0;

        // Built once and reused by every press of the add-photo button; its result returns to this
        // activity's onActivityResult.
        final AlertDialog dialog = addPhotoDialog(this);

        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.show();
            }
        });

        // Any failure to read EXIF leaves rotate at 0, so the photo is shown as stored.
        try {

            File imageFile = new File(filename);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            Log.d("exif path", "exif" + imageFile.getAbsolutePath());

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only the three plain rotation tags map to an angle; normal, mirrored or unknown
            // values keep 0.
            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
            Log.d("Exif orientation: ", "orientation" + orientation);

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);

        bm = BitmapFactory.decodeFile(filename, bfo);
        // Rotates around the origin with filtering; createBitmap shifts the result back into view,
        // so a 2000x1500 bitmap turned by 90 becomes 1500x2000.
        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        iv.setImageBitmap(bm);


        // Deletes the file, then opens a new thumbnails screen and finishes this one so Back
        // cannot return to the removed photo.
        btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //delete the image file
                File file = new File(filename);
                boolean deleted = file.delete();
                Log.d("Delete", filename+" "+deleted);

                //go back to thumbnails
                Intent i =new Intent(FullScreen.this,ImageThumbnailsActivity.class);
                startActivity(i);
                finish();

            }
        });

        // Each press rebuilds the logo URL from the current configuration before the share options
        // are offered.
        btnShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();

                String photoURL = getPhotoOverlayURL(applicationConfiguration);

                Log.e("Photo share", photoURL);
                Log.e("BTN SHARE -- photo Overlay", photoURL);

                // An empty overlay URL skips constructURL, leaving constructedURL as it was.
                if (!TextUtils.isEmpty(photoURL)) {
                    validUrl = 1;
                    Log.d("btn share", "constructing url");
                    constructURL(photoURL);
                }
                else {
                    Log.d("btnshare", "photo url empty");
                }

                // Name shared by every step of this share: "tanger" followed by the current time
                // in milliseconds. The share methods add ".jpg" under the storage root to rebuild
                // the path.
                final StringBuffer fileName = new StringBuffer("");
                fileName.delete(0,fileName.length());
                fileName.append("tanger").append(new Date().getTime());


                //share builder
                shareBuilder.setTitle("Share photo to..")
                        .setItems(shareOptions, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, final int which) {
                                // Every share option first writes the watermarked JPEG at full
                                // quality, so the file exists before the share activity is
                                // started.
                                // It runs on a thread of its own: the UI thread stays free to show
                                // the progress dialog while the logo downloads, and the share
                                // activity is started back on the UI thread.
                                new Thread() {
                                    public void run() {
                                        // The three options are the only items in the dialog, so
                                        // every choice writes the file.
                                        if (which == 0 || which == 1 || which == 2) {

                                            try {
                                                // The copy is written at the external storage root,
                                                // not in the photo folder, so the thumbnails screen
                                                // does not list it.
                                                file = new File(Environment.getExternalStorageDirectory().getPath() +
                                                        "/"+fileName.toString() + ".jpg");
                                                OutputStream os = new FileOutputStream(file);
                                                Log.i("Filepath", "File PATH = file://" +
                                                        Environment.getExternalStorageDirectory().getPath() +
                                                        "/"+ fileName.toString()+".jpg");


                                                // watermark blocks this thread until the logo download
                                                // finishes.
                                                Bitmap n = watermark(bm);  //watermark call
                                                n.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                                os.flush();
                                                os.close();

                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                            catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Twitter receives the absolute path from the file field,
                                        // while Facebook and email rebuild the same path from
                                        // fileName.
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (which == 1) { // share image to twitter
                                                    shareToTwitter(file.getAbsolutePath());
                                                }
                                                if (which ==2) {
                                                    Toast.makeText(getApplicationContext(), fileName, Toast.LENGTH_SHORT).show();
                                                    shareToEmail(fileName);
                                                }
                                                if (which ==0) {
                                                    Toast.makeText(getApplicationContext(), fileName, Toast.LENGTH_SHORT).show();
                                                    shareToFacebook(fileName);
                                                }
                                            }
                                        });
                                    }
                                }.start();
                            }
                        });
                // The builder is a field reused on every press; setItems replaces the previous
                // listener, so only the current fileName is used.
                AlertDialog dialog = shareBuilder.create();
                dialog.show();
            }}); }

    /**
     * The add-photo step of this screen and of the thumbnails screen: the camera or the gallery,
     * whose result comes back to the activity's onActivityResult.
     */
    static AlertDialog addPhotoDialog(final Activity activity) {
        //for add photo buttons
        final String[] option = new String[] {"Take from Camera", "Select from Gallery"};

        //call adapter for dialogue
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.select_dialog_item,option);

        //dialogue
        AlertDialog.Builder photoBuilder = new AlertDialog.Builder(activity);
        // Picks come back to the caller's onActivityResult, keyed by CAMERA_REQUEST or
        // PICK_FROM_GALLERY.
        photoBuilder.setTitle("Select Option");
        photoBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                //option when camera clicked
                Log.e("Selected Item", String.valueOf(which));

                // The index follows the option array: 0 is the camera, 1 the gallery.
                if (which == 0) {
                    callCamera(activity);

                }
                if (which == 1) {
                    callGallery(activity);

                }
            }
        });
        return photoBuilder.create();
    }

    /**
     * Opens the Facebook post screen with the sharing preamble and a file URI for the watermarked
     * JPEG named by fileName.
     */
    public void shareToFacebook(StringBuffer fileName) {
        //share image through facebook
        Intent fbIntent = new Intent(FullScreen.this, PostToFacebookActivity.class);
        fbIntent.putExtra("isImage", true);
        fbIntent.putExtra("body", getApplicationConfiguration().getPhotoSharingPreamble());
        fbIntent.putExtra("path", Uri.parse("file://" +
                Environment.getExternalStorageDirectory().getPath() +
                "/"+ fileName.toString()+".jpg"));
        startActivity(fbIntent);
    }

    /**
     * Unlike the other two share steps, passes a plain path string under "file" rather than a URI.
     */
    public void shareToTwitter(String imagePath) {
        Intent twitterIntent = new Intent(FullScreen.this, PostToTwitterActivity.class);
        twitterIntent.putExtra("isImage",true);
        twitterIntent.putExtra("file", imagePath);
        twitterIntent.putExtra("body",getApplicationConfiguration().getPhotoSharingPreamble());
        startActivity(twitterIntent);
    }
    /**
     * Opens a chooser for any app that takes ACTION_SEND, with the client name and title as
     * subject, the preamble as text and the JPEG as a file URI stream.
     */
    public void shareToEmail(StringBuffer fileName) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("application/image");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,"email");

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                getApplicationConfiguration().getClientName() + ":"
                        + getResources().getString(R.string.photoShareTitle));

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                getApplicationConfiguration().getPhotoSharingPreamble());

        //send full size bitmap to gmail
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() +
                        "/" + fileName.toString() + ".jpg"));


        startActivity(Intent.createChooser(emailIntent, "Send mail..."));

    }
    /** The photo folder, made if it does not exist yet. */
    static File fullImagesDir() {
        // The return value of mkdirs is not checked; an existing folder is simply returned.
        File dir = new File(Environment.getExternalStorageDirectory() + folder);
        dir.mkdirs();
        return dir;
    }

    //adding photo from fullscreen or from the thumbnails
    public static void callCamera(Activity activity) {
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

        imagesThumbnails = fullImagesDir().listFiles();

        // findGreatestID cannot handle an empty array, so the empty case is kept apart; it always
        // gives 1.
        if (imagesThumbnails.length > 0 ) {
            id = findGreatestID(imagesThumbnails) + 1 ;
        } else {
            id = imagesThumbnails.length + 1;
        }

        File file = new File(Environment.getExternalStorageDirectory() + "/" +
                folder, "" + id + ".jpg");
        Uri imgUri = Uri.fromFile(file);

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

        activity.startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }

    /**
     * Opens a picker for any image type. The chosen image is copied into the folder later by
     * saveFromGallery, which needs the listing stored here.
     */
    public static void callGallery (Activity activity) {
        Intent photoPicker = new Intent(Intent.ACTION_GET_CONTENT);

        imagesThumbnails = fullImagesDir().listFiles();

        if (imagesThumbnails.length > 0) {
            id = findGreatestID(imagesThumbnails) + 1;
        } else {
            id = imagesThumbnails.length + 1;
        }
        Log.d("FILE NAME FROM CALL GALLERY", Integer.toString(id));

        File file = new File(Environment.getExternalStorageDirectory() + "/" +
                folder, "" + id + ".jpg");
        Uri imgUri = Uri.fromFile(file);
        Log.d("URI from callgallery", imgUri.toString());

        photoPicker.setType("image/*");

        photoPicker.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
        photoPicker.putExtra("return-data", true);

        photoPicker.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());

        activity.startActivityForResult(photoPicker, PICK_FROM_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves this screen as it is.
        if (resultCode == RESULT_OK) {

            switch(requestCode) {
                case CAMERA_REQUEST:
                    Log.d("ID from camera_request", Integer.toString(id));
                    Toast.makeText(getApplicationContext(),"New Image Captured",Toast.LENGTH_LONG).show();
                    Intent i = new Intent(FullScreen.this, ImageThumbnailsActivity.class);
                    // CLEAR_TOP reuses an existing thumbnails screen below this one, and finish
                    // closes this screen so the list shows the new photo.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                    break;
                case PICK_FROM_GALLERY:
                    saveFromGallery(this, data);

                    Intent gallIntent = new Intent (FullScreen.this, ImageThumbnailsActivity.class);
                    gallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(gallIntent);
                    finish();
                    break;
            }
        }

    }
    /** Copies the image picked in the gallery into the photo folder as the next numbered photo. */
    static void saveFromGallery(Activity activity, Intent data) {
        // Throws if the result carries no data URI.
        Uri selectedImageUri = data.getData();
        String uriImagePath = selectedImageUri.toString();
        Log.d("onActivityResult", "uriImagePath Gallary :"+uriImagePath);
        String path = getRealPathFromURI(activity, data.getData());
        Log.d("REAL PATH", path);
        File source = new File(path);

        // Uses the listing stored by callGallery, so a new photo added to the folder after that
        // listing is not counted.
        if (imagesThumbnails.length > 0 ) {
            id = findGreatestID(imagesThumbnails) + 1 ;
        } else {
            id = imagesThumbnails.length + 1;
        }
        Log.d("FILE NAME FROM CALL GALLERY", Integer.toString(id));

        File destinationFile = new File(Environment.getExternalStorageDirectory() + "/" +
                folder, id + ".jpg");
        try {
            // A copy error is only printed; the caller still goes back to the thumbnails screen.
            copyFile(source, destinationFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a content URI to a file path through the media DATA column. On any failure, such as
     * a missing column or cursor or an empty DATA value, the URI's own path is returned instead.
     */
    public static String getRealPathFromURI(Activity activity, Uri contentUri) {
        String result;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            // managedQuery ties the cursor to the activity's lifecycle; a null cursor throws below
            // and takes the fallback path.
            Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // On an empty cursor getString throws, and the URI's own path is used.
            cursor.moveToFirst();
            result = cursor.getString(column_index);
            if (result == null) {
                result = contentUri.getPath();
            }
        } catch (Exception e) {
            result = contentUri.getPath();
        }
        return result;
    }

    /**
     * Copies the whole source from position 0 into a destination that is truncated first. A
     * missing source is skipped with no error and no destination file.
     */
    private static void copyFile(File sourceFile, File destFile) throws IOException {
        if (sourceFile.exists()) {
            FileChannel source = new FileInputStream(sourceFile).getChannel();
            FileChannel destination = new FileOutputStream(destFile).getChannel();
            if (destination != null && source != null) {
                destination.transferFrom(source, 0, source.size());
                Log.d("COPY FILE", "file copied");
            }
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();

            }

        }
    }

    /**
     * Returns the configured overlay URL as it is; constructURL later fills in its passkey
     * placeholder.
     */
    public String getPhotoOverlayURL(ApplicationConfiguration applicationConfiguration) {
        String overlayURL = applicationConfiguration.getPhotoOverlay();
        applicationConfiguration.getPhotoOverlay();
        Log.e("overlay url", overlayURL);
        return overlayURL;
    }

    /**
     * Reads each name between the last slash and ".jpg" as a number, e.g. ".../tanger/12.jpg"
     * gives 12, then sorts in ascending order and returns the last. Every file must be named with
     * a number and ".jpg", or substring or parseInt throws; an empty array throws on get(-1).
     */
    public static int findGreatestID(File[] imgThumbnails) {
        ArrayList<Integer> idArray = new ArrayList<Integer>();

        for (File imgThumbnail : imgThumbnails) {
            String img = imgThumbnail.toString();
            String idName = img.substring(img.lastIndexOf('/') + 1, img.lastIndexOf(".jpg"));
            idArray.add(Integer.parseInt(idName));
        }
        Collections.sort(idArray);
        return idArray.get(idArray.size() - 1);
    }

    /**
     * With an overlay URL "BASE/PASSKEYGOESHERE", where BASE begins with 'h', and key
     * "hidden-center%7C%7CMall", outletName becomes "Mall" and constructedURL becomes
     * "BASE/Mall.jpg". With no passkeys, or no placeholder, the overlay URL is used unchanged.
     */
    public void constructURL(String photoURL) {
        String hiddenKey ="";

        //get PK list
        List<Passkey> keys = PasskeysManager.getInstance().getAllPasskeys();
        if (keys.isEmpty()) {
            Log.e("Construct URL", "Empty passkey list");
            constructedURL = photoURL;
        }
        else {
            // After the loop hiddenKey holds the key of the last passkey in the list.
            for (Passkey pk : keys) {
                hiddenKey = pk.getKey();
                Log.e("Hidden key", hiddenKey);
            }

            String orig = hiddenKey;
            String del = "hidden-center%7C%7C";
            Log.e("hidden key", hiddenKey);


            outletName = orig.replace(del, "");
            formattedLoc = " , " + outletName;

            //the prefix may also come with a lowercase escape sequence
            if (outletName.contains("hidden-center%7")) {
                del = "hidden-center%7c%7c";
                outletName = orig.replace(del, "");
                formattedLoc = " , " + outletName;
                Toast.makeText(getApplicationContext(), formattedLoc,Toast.LENGTH_LONG).show();
            }

            Log.e("Location name", outletName);

            if (photoURL.contains("passkeygoeshere") || photoURL.contains("PASSKEYGOESHERE")) {
                Log.e("CONSTRUCT URL -- passkey", "passkeygoeshere found");
                // The uppercase placeholder is used first; the contains check above ensures one of
                // the two indexes is found.
                int placeholderIndex = photoURL.indexOf("PASSKEYGOESHERE");
                if (placeholderIndex < 0) {
                    placeholderIndex = photoURL.indexOf("passkeygoeshere");
                }
                // Keeps the text from the first 'h' up to the placeholder, so anything before that
                // 'h' is dropped.
                constructedURL = photoURL.substring(photoURL.indexOf('h'), placeholderIndex);
                Log.e("CONSTRUCT URL --- before location name url", constructedURL);


                constructedURL += outletName + ".jpg";
                Log.e("CONSTRUCT URL --- constructed url", constructedURL);
            }
            else {
                constructedURL = photoURL;
                Log.e("CONSTRUCT URL --- constructed url", constructedURL);
            }
        }
    }

    /**
     * Draws the photo onto a new ARGB_8888 bitmap of the same size, then adds the logo when it
     * downloads. With no logo, or on interruption, the plain copy is returned. It must not run on
     * the UI thread: execute is posted to that thread and get() waits for it, so it would wait
     * forever there.
     */
    public Bitmap watermark (android.graphics.Bitmap bmp) {
        int bmpW = bmp.getWidth();
        int bmpH = bmp.getHeight();

        Bitmap resultBitmap = Bitmap.createBitmap(bmpW, bmpH, Config.ARGB_8888); //just like image file
        Canvas c = new Canvas(resultBitmap);
        c.drawBitmap(bmp, 0, 0, null);  //draw the original bitmap

        //new download task object
        final DownloadImageTask download_Image_Task;
        //download logo and get the logo bitmap object
        try {
            download_Image_Task = new DownloadImageTask();
            // The task starts on the UI thread, whose onPreExecute shows the progress dialog;
            // get() waits on the calling (share) thread for doInBackground to finish.
            runOnUiThread(new Runnable() {
                public void run() {
                    download_Image_Task.execute(constructedURL);
                }
            });
            // Waits on this thread for doInBackground to finish; a null means the download or
            // decode failed.
            Bitmap logo = download_Image_Task.get();
            if (logo == null) {
                Log.e("Full Image","Didnt download logo");
            } else {
                Log.d("watermark", "logo not null");
                Paint p = new Paint();
                // Alpha 150 of 255 draws the logo at about 59 percent opacity.
                p.setAlpha(150);

                Log.d("fullsize image", "height: " + bmpH);
                Log.d("fullsize image", "width: " + bmpW);


                //call scale bimap
                Bitmap scaledLogo = scaleBmp(logo, bmpW, bmpH);
                // Places the logo flush with the bottom-right corner, e.g. a 2000x1500 photo and a
                // 320x130 logo give top 1370 and left 1680. A photo narrower than 320 gives a
                // negative left, and part of the logo falls off the canvas.
                int logoTop =  bmpH - scaledLogo.getHeight();   //space between bottom of the two bitmaps
                int logoLeft = bmpW - scaledLogo.getWidth();   //space between rights of the two bitmaps

                Log.d("fullsize image", "height: " + bmpH);
                Log.d("fullsize image", "width: " + bmpW);
                Log.d("logo width", "" + scaledLogo.getWidth());
                Log.d("logo height", "" + scaledLogo.getHeight());
                Log.d("logo top", "" + logoTop) ;
                Log.d("logo left", "" + logoLeft);
                c.drawBitmap(scaledLogo, logoLeft, logoTop, p);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "return logo with watermark", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return resultBitmap;
    }

    /**
     * Always returns a 320x130 bitmap; w and h are only logged. Each axis is scaled on its own, so
     * a 640x260 logo scales by 0.5 both ways, but a square logo is stretched.
     */
    public Bitmap scaleBmp(Bitmap logoBmp, int w, int h) {

        int newW;
        int newH;

        Log.e("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!W", " " + w);
        Log.e("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!h", " " + h);


        newW = 320;
        newH = 130;

        Log.e("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!newW", " " + newW);
        Log.e("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!newW", " " + newH);

        Bitmap newBmp = Bitmap.createBitmap(newW, newH, Config.ARGB_8888);

        Canvas c = new Canvas(newBmp);

        Matrix m = new Matrix();
        m.setScale((float)newW/logoBmp.getWidth(), (float)newH/logoBmp.getHeight());
        c.drawBitmap(logoBmp, m, new Paint());

        return newBmp;
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, showing and then dismissing the
     * progress dialog around the download in doInBackground.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private ProgressDialog mDialog;

        public DownloadImageTask() {

        }

        protected void onPreExecute() {
            mDialog = ProgressDialog.show(FullScreen.this, "Please wait...", "Watermarking...", true);
        }
        /**
         * Any error, such as a malformed URL or a stream that does not decode, is logged and gives
         * a null result.
         */
        protected Bitmap doInBackground(String... urls) {

            String logoUrl = urls[0];
            Log.d("Logo url", logoUrl);
            Bitmap logoImg=null;
            try {
                InputStream in = new java.net.URL(logoUrl).openStream();
                logoImg = BitmapFactory.decodeStream(in);
                Log.d("doInBackground", "returning logo image");

            } catch (Exception e) {
                Log.e("Error", "image download error");
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return logoImg;
        }

        /**
         * Keeps a static copy of the logo; watermark itself uses the value returned by get().
         */
        protected void onPostExecute(Bitmap result) {
            if (result!=null)
            {
                //result should be the logo bmp.
                logoBitmap = Bitmap.createBitmap(result);
            }
            else
            {
                logoBitmap = null;
            }
            mDialog.dismiss();
        }


    }

    /**
     * Sets a white background and the configured footer drawable; any failure, such as a missing
     * view, is only logged.
     */
    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration) {
        try {
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.photoshareLayout);
            mainLayout.setBackgroundColor(Color.WHITE);

            RelativeLayout footer = (RelativeLayout) findViewById(R.id.fullScreenButtonsContainer);
            footer.setBackgroundDrawable(getNavigationButtonsDrawable(applicationConfiguration));
        }catch (Exception e) {Log.d("init ui for full screen", ":"+e);}
    }}
