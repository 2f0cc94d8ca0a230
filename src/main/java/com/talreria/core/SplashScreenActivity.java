/*
 * Runs app start-up behind a splash screen and then opens the first real screen. onCreate checks
 * for a network and reads the launch extras. A play-for-fun-only build is sent straight to that
 * mode; otherwise onCreate may start Crashlytics, may redirect once to SandboxActivity, clears
 * cookies and rescales the screen density. onResume starts a thread that, under a class-wide lock,
 * unpacks the bundled zip resource into internal storage on first run or after a version change
 * and removes copies of its files from external storage once. The thread then creates the resource
 * managers and requests the application configuration, whose callback calls initUI. The init flag
 * makes initUI open the next screen at most once, and a later resume goes there directly.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.NotesManager;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.resources.XmlDataLoader;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SplashScreenActivity extends SherlockBaseAppActivity {
	/**
	 * Extra key for a launch that comes back from play-for-fun mode; such a launch skips both the
	 * automatic jump to that mode and data extraction.
	 */
	public static String IS_RETURNING_FROM_P4F = "p4fReturn";
	private static final String TAG = "SplashScreenActivity";

	/**
	 * Looked up only during extraction and changed only through posts to mHandler, because
	 * extraction runs on a background thread.
	 */
	private ProgressBar mProgress;
	private Handler mHandler = new Handler();
	/**
	 * Set by initUI just before it opens the next screen; onResume reads it to choose between
	 * starting start-up work and going straight on.
	 */
	private boolean init = false;
	/**
	 * Overwritten from the createWithNewUI resource only on the path that is neither offline nor
	 * play-for-fun-only; otherwise it stays true.
	 */
	boolean createWithNewUI = true;
	private boolean isReurningFromP4F = false;
	private boolean isPlayForFunOnly = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.splash_screen);

			if(!Utils.isNetworkAvailable(SplashScreenActivity.this)){ //Checks internet connection
				// When offline, only the alert is shown: no extras are read and the play-for-fun,
				// Crashlytics, sandbox, cookie and density steps are all skipped.
				Utils.showOfflineAlert(this);
			}
			else
			{
				Bundle extras = getIntent().getExtras();
				// A launch with no extras counts as not returning from play-for-fun.
				isReurningFromP4F  = extras != null? extras.getBoolean(IS_RETURNING_FROM_P4F) : false;
				String playForFunOnly = this.getResources().getString(R.string.playForFunOnly);
				// Boolean.parseBoolean gives true only for "true" in any case; any other resource
				// text means a normal build.
				isPlayForFunOnly = Boolean.parseBoolean(playForFunOnly);
				// A play-for-fun-only build jumps straight to that mode after one second, unless
				// it has just returned from it; initUI then opens no other screen.
				if(isPlayForFunOnly && !isReurningFromP4F){
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							openPlay4Fun();
							finish();
						}
					}, 1000);
				}else{
					String hasFabricStr = this.getResources().getString(R.string.hasFabric);
					boolean hasFabric = Boolean.parseBoolean(hasFabricStr);
					if(hasFabric) {
						try {
							// Crashlytics is started only when the hasFabric resource says so, and
							// a failure there is ignored so start-up can go on.
							Fabric.with(this, new Crashlytics());
						} catch (Exception e) {
						}
					}
					createWithNewUI = Boolean.parseBoolean(getString(R.string.createWithNewUI));
					if(App.isSandboxApp && !App.isSandboxLoaded)
					{
						// The flag is set before the sandbox starts, so the splash screen that the
						// sandbox opens later skips this branch. finish does not end onCreate, so
						// the cookie and density steps below still run for this instance.
						Intent intent = new Intent(SplashScreenActivity.this, SandboxActivity.class);
						App.isSandboxLoaded = true;
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						this.finish();
					}

					//Clear cookies
					CookieSyncManager.createInstance(this);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();

					try {
						DisplayMetrics metrics = getResources().getDisplayMetrics();
						float width = Utils.getScreenWidth(this);
						// Density becomes screen width divided by 320, so a width of 720 gives
						// 2.25. Failures in this block are ignored and the system value is kept.
						float idensity = width / 320f;
						metrics.density = idensity;
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						Utils.initScreenParams(this);
					} catch (Throwable ignored) {
					}
				}
			}
		}
		catch (Exception e) {
			android.util.Log.e(TAG, "onCreate() Error", e);
		}		
	}

	@Override
	protected void onResume() {
		// App events are reported to Facebook only when a Facebook app id is configured.
		if (ApplicationConfiguration.facebookAppId != null) {
			AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
		}
		try {
			// Each resume before initUI has set init starts start-up work on a background thread.
			// The threads of all splash screens take turns at extraction, so the data is extracted
			// once and a later thread finds it done. Once init is set, a resume goes straight to the
			// next screen.
			if (!this.init) {
				super.onResume();

				Thread t = new Thread() {
					public void run() {
						boolean initedSuccessfully = true;
						synchronized (SplashScreenActivity.class) {
							// A version change counts as a first run: a previous version of 12 and
							// a current version of 13 force extraction even after an earlier
							// successful start.
							boolean firstRun = Utils.isFirstRun(SplashScreenActivity.this);
							boolean fileDeleted=Utils.isFilesDeleted(SplashScreenActivity.this);
							int previousVersion = Utils.getLastVersion(SplashScreenActivity.this);
							int currentVersion = Utils.getCurrentVersion(SplashScreenActivity.this);
							if(currentVersion != previousVersion){
								firstRun = true;
							}
							if(firstRun && !isReurningFromP4F){
								// extractData returns false only when free space is too small. In
								// that case the managers are not created and no configuration is
								// requested, so the alert it shows is the only way forward.
								initedSuccessfully = extractData();
							}
						
							// deleteData sets the deleted flag when it runs, so this cleanup
							// happens once per install.
							if(!fileDeleted)
							{
							deleteData();
							}
						}
						if(initedSuccessfully){
							// The singletons are created in this order before the configuration is
							// requested, and each completed request leads to initUI.
							BookmarkManager.getInstance();
							DownloadManager.getInstance(SplashScreenActivity.this);
							NotesManager.getInstance();
							PasskeysManager.getInstance();
							NotificationManager.getInstance();
							getBaseAppActivityHelper().getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
								@Override
								public void onResult(ApplicationConfiguration applicationConfiguration) {
									try {
										// Any error in initUI is logged, so the configuration
										// callback does not fail.
										initUI(applicationConfiguration);
									} catch (Exception e) {
										 com.talreria.core.tools.Log.e(TAG, "initUI", e);
									}
								}
							}, true);
						}
					}
				};
				t.start();
			}
			else
			{
				
				Intent goToNextActivity = null;
				// Makes the same choice of next screen as initUI. Unlike initUI, it passes on only
				// entryId and the start flag, not the push flag or category_push.
				boolean isFromPush = getIntent().getBooleanExtra(GCMIntentService.FROM_PUSH, false);
				
				try {
					// The fragment screens are used only from API 13 (HONEYCOMB_MR2) up, and only
					// when createWithNewUI is set; older or opted-out devices get the
					// activity-based screens.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && createWithNewUI)
					{
						if(App.getDeviceFeatures().isTablet())
						{
							if(isFromPush)
							{
								goToNextActivity = new Intent(SplashScreenActivity.this, EntryViewFragmentActivity.class);
							}
							else
							{
								goToNextActivity = new Intent(SplashScreenActivity.this, TabletFragmentTabsPager.class);
							}
						}
						else
						{
							if(isFromPush){
								// A push without the isContent extra counts as content and opens
								// the entry view, unless it is marked as a map list.
								boolean isContent = getIntent().getBooleanExtra("isContent", true);
								Log.i(TAG, "isContent = "+isContent);
								if(isContent && !getIntent().getBooleanExtra("isMapList", false)){
									goToNextActivity = new Intent(SplashScreenActivity.this, EntryViewFragmentActivity.class);
								}else{
									// A list or map-list push opens in the pager, with the push's flags for its list fragment.
									goToNextActivity = new Intent(SplashScreenActivity.this, FragmentTabsPager.class).putExtras(getIntent());
								}
							}else {
								goToNextActivity = new Intent(SplashScreenActivity.this, FragmentTabsPager.class);
							}
						}
					}
					else
					{
						if(isFromPush){
							goToNextActivity = new Intent(SplashScreenActivity.this, EntryViewActivity.class);
						}else {
							goToNextActivity = new Intent(SplashScreenActivity.this, FragmentTabsPager.class);
						}
					}
				} catch (Exception e) {
					// Any failure while choosing, such as from the device-feature check, falls
					// back to the phone pager.
					goToNextActivity = new Intent(SplashScreenActivity.this, FragmentTabsPager.class);
				}

				String entryId = getIntent().getStringExtra("entryId");
				if(entryId != null){
					goToNextActivity.putExtra("entryId", entryId);
				}

				// CLEAR_TOP removes screens above an existing instance of the target, so a
				// repeated launch does not stack copies.
				goToNextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				goToNextActivity.putExtra("start", Boolean.TRUE);
				startActivity(goToNextActivity);
				finish();
			}
		} catch (Exception e) {
			Utils.sendExceptionToDeveloper(this, e);
		}
	}
	
	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration)  {
		// Guards against opening the next screen twice or from a finishing activity, and against
		// opening it at all where a play-for-fun-only build opens play-for-fun instead.
		if (this.init || isFinishing() || (isPlayForFunOnly && !isReurningFromP4F)) {
			return;
		}
		// Set before anything else happens, so a second configuration callback returns at the
		// guard above.
		this.init = true;

		Intent goToNextActivity = null;
		boolean isFromPush = getIntent().getBooleanExtra(GCMIntentService.FROM_PUSH, false);

		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && createWithNewUI)
			{
				if(App.getDeviceFeatures().isTablet())
				{
					if(isFromPush)
					{
						goToNextActivity = new Intent(SplashScreenActivity.this, EntryViewFragmentActivity.class);
					}
					else
					{
						goToNextActivity = new Intent(SplashScreenActivity.this, TabletFragmentTabsPager.class);
					}
				}
				else
				{
					if(isFromPush){
						boolean isContent = getIntent().getBooleanExtra("isContent", true);
						if(isContent && !getIntent().getBooleanExtra("isMapList", false)){
							goToNextActivity = new Intent(SplashScreenActivity.this, EntryViewFragmentActivity.class);
						}else{
							// A list or map-list push opens in the pager, with the push's flags for its list fragment.
							goToNextActivity = new Intent(SplashScreenActivity.this, FragmentTabsPager.class).putExtras(getIntent());
						}
					}else {
						goToNextActivity = new Intent(SplashScreenActivity.this, FragmentTabsPager.class);
					}
				}
			}
			else
			{
				if(isFromPush){
					goToNextActivity = new Intent(SplashScreenActivity.this, EntryViewActivity.class);
				}else {
					goToNextActivity = new Intent(SplashScreenActivity.this, FragmentTabsPager.class);
				}
			}
		} catch (Exception e){
			goToNextActivity = new Intent(SplashScreenActivity.this, FragmentTabsPager.class);
		}

		String entryId = getIntent().getStringExtra("entryId");
		if(entryId != null){
			goToNextActivity.putExtra("entryId", entryId);
		}

		// The push flag is passed on so the next screen knows how it was opened, and with it the
		// pushed list that the list screen opens.
		goToNextActivity.putExtra(GCMIntentService.FROM_PUSH, isFromPush);
		// category_push is copied even when absent, in which case the next screen receives a null
		// value under that key.
		goToNextActivity.putExtra("category_push", getIntent().getStringExtra("category_push"));
		goToNextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		goToNextActivity.putExtra("start", Boolean.TRUE);
		startActivity(goToNextActivity);
		finish();

		// The fade transition is requested right after startActivity and finish, which is when
		// overridePendingTransition takes effect.
		if(App.enableAnimations){
			overridePendingTransition(R.anim.fade_inn, R.anim.fade_out);
		}
	}

	/**
	 * Unpacks the raw data zip into the app's files directory, retrying after any exception for at
	 * most 40 passes. A retry resumes after the last entry written. It returns false only when
	 * free space is below twice the total uncompressed size. It returns true on success, and also
	 * after the 40th failed pass, once a toast has warned that the data may be corrupt.
	 */
	private boolean extractData() {
		String lastSucceedFile = null;
		int tries = 0;

		while(true){
			tries++;
			try {
				// On the 41st pass it gives up but returns true, so start-up goes on with whatever
				// was extracted.
				if(tries > 40){
					Utils.disableThreadPolicy();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SplashScreenActivity.this, "Unable to initialise app correctly. Possibly data file corrupted. If the app will work incorrectly please reinstall the app.", Toast.LENGTH_LONG).show();
						}
					});
					return true;
				}

				InputStream fis = getResources().openRawResource(R.raw.data);
				
				// The counting pass reads this stream to the end, so the resource is opened again
				// below before extraction.
				final int[] counts = getFilesToExtractCount(fis); //counts[0] is files count, counts[1] is extracted total size in Bytes
				
				File path = Environment.getDataDirectory();
		        StatFs stat = new StatFs(path.getPath());
		        long blockSize = stat.getBlockSize();
		        long availableBlocks = stat.getAvailableBlocks();
		        // For example, 4096-byte blocks with 1000 free blocks give 4,096,000 bytes, enough
		        // for archives up to 2,048,000 bytes uncompressed.
		        long availableMemory = blockSize * availableBlocks;
		        
		        if(availableMemory >= 2 * counts[1]){ //Requires twice the extracted size to be free
					fis = getResources().openRawResource(R.raw.data);
		           
		            // The progress bar is set up only on the first pass; retries keep counting on
		            // from where the bar already stands.
		            if(lastSucceedFile == null){				//Sets progress bar only on the first attempt
			            mProgress = (ProgressBar)findViewById(R.id.progress);
			            mHandler.post (new Runnable () {
			                public void run () {
			                	mProgress.setVisibility(View.VISIBLE);
			                	mProgress.setMax(counts[0]);
			                	mProgress.setProgress(0);
			                }
			              }
			            );
		            }
	
					ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis, 10240));
					ZipEntry ze;
		
					// After an error, skip entries up to and including the last one extracted
					boolean afterError = lastSucceedFile != null;
					
					while ((ze = zis.getNextEntry()) != null) {
						if(afterError){
							if(ze.getName().equals(lastSucceedFile)){
								afterError = false;
							}
						}
						else{
							// Entry names are taken as paths relative to the files directory;
							// parent folders are created before a file is written.
							File nextFile = new File(getFilesDir(), ze.getName());
							if (ze.isDirectory()) {
								nextFile.mkdirs();
							} else {
								nextFile.getParentFile().mkdirs();
								FileOutputStream fos = new FileOutputStream(nextFile);
								Utils.copy(zis, fos);
								fos.close();
	
								// Each file keeps the modification time stored in the zip entry.
								nextFile.setLastModified(ze.getTime());
							}
		
							// Update progress
				            mHandler.post (new Runnable () {
				                public void run () {
				                    mProgress.incrementProgressBy(1);
				                }
				              }
				            );
							// An entry is recorded only after its file is closed, so a failed
							// entry is written again on the next pass.
							lastSucceedFile = ze.getName();
						}
					}
					zis.close();
					try{
						// Media and passkey indexing run only after every entry is written. Their
						// failures are ignored and still count as a successful extraction.
						handleMedia();
					}  
					catch (Exception e) {}

					try{
						handlePasskeys();
					}
					catch (Exception e) {}

		            mHandler.post(new Runnable() {
						public void run() {
							mProgress.setVisibility(View.GONE);
						}
					});
		
					path = Environment.getDataDirectory();
					stat = new StatFs(path.getPath());
					blockSize = stat.getBlockSize();
					availableBlocks = stat.getAvailableBlocks();
					availableMemory = blockSize * availableBlocks;
					// Marks extraction as finished, which the first-run check in onResume relies
					// on.
					Utils.setInitialised(SplashScreenActivity.this);
					break;
				}
				else{
					Utils.disableThreadPolicy();
					// show message
					runOnUiThread(new Runnable() {
						public void run() {
							if(!isFinishing()){
								// The dialog cannot be cancelled, and its only button finishes the
								// splash screen. It is skipped if the activity is already
								// finishing.
								AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
								builder.setMessage("You do not have enough memory to run this app. Please free memory by removing unused apps and try again.")
								       .setCancelable(false)
								       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								           public void onClick(DialogInterface dialog, int id) {
								                SplashScreenActivity.this.finish();
								           }
								       });
								AlertDialog alert = builder.create();
								alert.show();
							}
						}
					});
					return false;
				}
			} catch (Exception e) {
				 Log.e(TAG, "init error", e);
			}
		}
		return true;
	}

	/**
	 * Reads index.plist from the extracted data as a map from resource URL to attributes, and
	 * registers each resource with DownloadManager. The stored content type is reduced to its
	 * major part, so "image/png" is saved as "image". Each resource is saved with its ETag and
	 * with the local file that Utils derives from its URL.
	 */
	private void handleMedia() throws FileNotFoundException, Exception {
		File plistFile = new File(getFilesDir(), "index.plist");
		InputStream is = new FileInputStream(plistFile);
		HashMap<String, ?> data = new XmlDataLoader().parse(is);
		
		DownloadManager dm = DownloadManager.getInstance(getApplicationContext());
		
		for (Map.Entry<String, ?> el : data.entrySet()) {
			String fileName = el.getKey();
			HashMap<String, ?> elData = (HashMap<String, ?>)el.getValue();
			String etag = (String)elData.get("ETag");
			String contentType = (String)elData.get("Content-Type");

			if (contentType != null && contentType.contains("/")) {
				contentType = contentType.substring(0, contentType.indexOf("/"));
			}

			String filePath = Utils.convertUrlToFilePath(fileName);
			File file = Utils.getResourceFile(getApplicationContext(), filePath);
			dm.save(fileName, contentType, etag, file);
		}
	}

	/**
	 * Does nothing when Passkeys.plist is absent. Otherwise it saves the text of every string
	 * element directly under each array element as one Passkey.
	 */
	private void handlePasskeys() throws FileNotFoundException, Exception {
		File plistFile = new File(getFilesDir(), "Passkeys.plist");
		if(plistFile.exists()){// Parse the passkeys and save each key to the database
			InputStream is = new FileInputStream(plistFile);
			Document doc = new XmlDataLoader().loadXmlResourceContent(is);
			NodeList keys = doc.getElementsByTagName("array");
			PasskeysManager pm = PasskeysManager.getInstance();
			for (int i = 0; i < keys.getLength(); i++) {
				Node node = keys.item(i);
				String nodeName = node.getNodeName();
				if ("array".equals(nodeName)) {
					NodeList childNodes = node.getChildNodes();
					for (int j = 0; j < childNodes.getLength(); j++) {
						Node childNode = childNodes.item(j);
						String childNodeName = childNode.getNodeName();
						if ("string".equals(childNodeName)) {
							String key = childNode.getFirstChild().getNodeValue();
							Passkey passkey = new Passkey();
							passkey.setKey(key);
							pm.savePasskey(passkey);
						}
					}
				}
			}
			Utils.safeClose(is);
		}
	}

	/**
	 * Counts the entries and adds up their reported uncompressed sizes as res[0] and res[1],
	 * closing the stream when done. If the activity starts finishing, the count stops early and
	 * the partial totals are returned.
	 */
	private int[] getFilesToExtractCount(InputStream fis) throws Exception{
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis, 10240));
        ZipEntry ze;
        int[] res= {0, 0};
        
        while ((ze = zis.getNextEntry()) != null) {
        	if(isFinishing()){
    			break;
    		}
        	else{
        		res[0]++;
    			res[1] += ze.getSize();
        	}
        }
        zis.close();
        return res;
	}
	/**
	 * Deletes from /mnt/sdcard the file with the same last name as each zip entry. The folders in
	 * the entry name are ignored, so "media/img/a.png" becomes "/mnt/sdcard/a.png". The flag is
	 * set first, so this runs once even if deletion fails. The loop retries after any exception
	 * and ends after one full pass.
	 */
	private boolean deleteData() {
		Utils.setFilesDeleted(this);
		
		while(true){
				try {
					InputStream fis = getResources().openRawResource(R.raw.data);
					getFilesToExtractCount(fis);
						
						fis = getResources().openRawResource(R.raw.data);
			           ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis, 10240));
					   ZipEntry ze;
						
						while ((ze = zis.getNextEntry()) != null) {
							String name=ze.getName().replace('/', File.separatorChar);  
				            name=name.replace('\\', File.separatorChar);  
							try {
								File toBeDeletedFile=new File("/mnt/sdcard"+name.substring(name.lastIndexOf("/")));
								// A name with no "/" makes substring throw; that is logged and
								// only that entry is skipped.
								toBeDeletedFile.delete();
							} catch (Exception e) {
								Log.i(TAG, "File Exception "+e);
							}
						}
						zis.close();

					break;
				} catch (Exception e) {
					 Log.e(TAG, "init error", e);
				}
		}
		return true;
		
	}}
