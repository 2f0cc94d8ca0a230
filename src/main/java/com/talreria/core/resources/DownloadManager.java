/*
 * Records downloaded files in a SQLite table (remote path, local path, content type, eTag) and
 * runs one background thread that fetches queued URLs one at a time over HTTP. downloadAndSave
 * drops any old row for the path, queues it under the thread object's lock and wakes the thread.
 * The thread polls the queue, streams the body to external storage or the download cache
 * directory, reports start, progress and finish to listeners, then inserts a new row. The content
 * type given at enqueue time is kept in a map and read when that row is written. save copies an
 * already local file in through the same table.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.talreria.core.App;
import com.talreria.core.Utils;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.tools.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class DownloadManager extends SQLiteOpenHelper {

    /**
     * Replaced on every getInstance call; the helper itself keeps the context from the first call.
     */
    private static Context mContext;
    private static DownloadManager instance;

    private static final String TAG = DownloadManager.class.getSimpleName();

    private static final int DB_VERSION = 1;

    private static final String DB_NAME = "Files.db";

    private static final String TABLE_NAME = "Files";

    private static final String DB_CREATE_SQL = "create table "
            + TABLE_NAME
            + "(path text, localPath text, contentType text, etag text)";

    private static final String PATH_COLUMN = "path";

    private static final String LOCAL_PATH_COLUMN = "localPath";
    
    private static final String CONTENT_TYPE_COLUMN = "contentType";

    private static final String ETAG_COLUMN = "etag";

    /**
     * Filled by downloadAndSave when a content id is given; entries are not removed anywhere in
     * this class.
     */
    private HashMap<String, String> contentIdToPathMap = new HashMap<String, String>();

    /**
     * Read by the download thread when it writes the row; a path queued without a content type
     * stores null.
     */
    private HashMap<String, String> pathToContentTypeMap = new HashMap<String, String>();

    /**
     * The download thread copies this list when each download starts, so a listener added
     * mid-download gets no events for that file.
     */
    private ArrayList<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();
    
    /**
     * Set by the download thread when it takes a path; reset to null only after a successful
     * download, so it still names a failed one.
     */
    private String currentlyDownloadingFile;
    /**
     * Taken from the entity's content length, which is negative when the server gives no length.
     */
    private long currentlyDownloadingFileSize;
    /**
     * Running byte count for the current file, reset to 0 once the response arrives.
     */
    private long alreadyDownloaded;
    
    public void addDownloadListener(DownloadListener downloadListener) {
        downloadListeners.add(downloadListener);
    }

    public void removeDownloadListener(DownloadListener downloadListener) {
        downloadListeners.remove(downloadListener);
    }

    public HashMap<String, String> getContentIdToPathMap() {
        return contentIdToPathMap;
    }

    public String getContentPath(String cid) {
        return contentIdToPathMap.get(cid);
    }

    public String getCurrentlyDownloadingFile() {
    	return currentlyDownloadingFile;
    }

    public long getCurrentlyDownloadingFileSize() {
    	return currentlyDownloadingFileSize;
    }
    
    public long getAlreadyDownloaded() {
    	return alreadyDownloaded;
    }
    
    /**
     * The first call's context builds the helper and starts the thread; later calls only swap the
     * stored context.
     */
    public static DownloadManager getInstance(Context context) {
    	mContext = context;
        if(instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    /**
     * Field initializers run before this body, so downloadThread and downloadQueue both exist when
     * the thread is started.
     */
    private DownloadManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        downloadThread.start();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(DB_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    public List<String> getQueuedFiles() {
    	// Copies under the same lock that guards adds and polls, giving the caller a snapshot it
    	// can hold.
    	synchronized(downloadThread) {
    		return new ArrayList<String>(downloadQueue);
    	}
    }

    public List<DownloadedFile> getDownloadedFiles() {

        List<DownloadedFile> result = new ArrayList<DownloadedFile>();
        Cursor cursor = null;
        try {

            // Column order matches the index reads 0 to 3 below.
            cursor = getReadableDatabase().query(TABLE_NAME, new String[] {PATH_COLUMN, LOCAL_PATH_COLUMN, CONTENT_TYPE_COLUMN, ETAG_COLUMN}, null, null, null, null, null);

            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                DownloadedFile next = new DownloadedFile();
                next.setPath(cursor.getString(0));
                next.setLocalPath(cursor.getString(1));
                next.setContentType(cursor.getString(2));
                next.seteTag(cursor.getString(3));
                result.add(next);
                cursor.moveToNext();
            }

        } catch(SQLiteException ex) {
            Log.e("DownloadedFIlesManager", "getDownloadedFiles", ex);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public DownloadedFile getDownloadedFile(String path) {
        DownloadedFile result = null;
        Cursor cursor = null;
        try {

            // Only the first matching row is used if several share the path.
            cursor = getReadableDatabase().query(TABLE_NAME, new String[] {PATH_COLUMN, LOCAL_PATH_COLUMN, CONTENT_TYPE_COLUMN, ETAG_COLUMN}, PATH_COLUMN + "=?", new String[] {String.valueOf(path)}, null, null, null);

            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                result = new DownloadedFile();
                result.setPath(cursor.getString(0));
                result.setLocalPath(cursor.getString(1));
                result.setContentType(cursor.getString(2));
                result.seteTag(cursor.getString(3));
            }

        } catch(SQLiteException ex) {
            Log.e("DownloadedFIlesManager", "getDownloadedFiles", ex);
        } catch (Exception ex){
        	Log.e("DownloadedFIlesManager", "getDownloadedFiles", ex);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void downloadAndSave(String path) {
        downloadAndSave(path, null, null);
    }

    public void downloadAndSave(String path, String cid, String contentType) {
        // All queue changes hold this lock; the old row is removed first, so getDownloadedFile
        // returns null for the path until the new download finishes. Queueing the same path twice
        // downloads it twice.
        synchronized(downloadThread) {
            DownloadedFile file = new DownloadedFile();
            file.setPath(path);

            if(cid != null)
                contentIdToPathMap.put(cid, path);

            if(contentType != null)
                pathToContentTypeMap.put(path, contentType);

            removeFile(file);
            downloadQueue.add(path);
            // Wakes the download thread waiting on this same object.
            downloadThread.notifyAll();
        }
    }
    /**
     * Copies an existing local file into storage under the name DownloadedFile derives from path,
     * then replaces the path's row. On IOException the row is left out, because the insert comes
     * after the copy.
     */
    public void save(String path, String contentType, String etag, File file) {
        DownloadedFile df = new DownloadedFile();
        df.setPath(path);
        
        InputStream serviceStream = null;
        OutputStream fileStream = null;
        try {

            serviceStream = new BufferedInputStream(new FileInputStream(file));
            
        	// Uses external storage when it exists, otherwise the download cache directory; the
        	// download thread picks its folder the same way.
        	File sdcard = Environment.getExternalStorageDirectory();
        	if (!sdcard.exists()) {
        		sdcard = Environment.getDownloadCacheDirectory();
        	}
            File outFile = new File(sdcard, df.getFileName());
            
            fileStream = new FileOutputStream(outFile);
            Utils.copy(serviceStream, fileStream);

            ContentValues newRow = new ContentValues();
            newRow.put(PATH_COLUMN, df.getPath());
            newRow.put(LOCAL_PATH_COLUMN, outFile.getAbsolutePath());
            newRow.put(CONTENT_TYPE_COLUMN, contentType);
            newRow.put(ETAG_COLUMN, etag);
            // Deleting before inserting keeps one row per path.
            removeFile(df);
            getWritableDatabase().insert(TABLE_NAME, null, newRow);
        } catch (IOException e) {
            Log.e("DownloadManager", "save", e);            
        } finally {
            Utils.safeClose(serviceStream);
            Utils.safeClose(fileStream);
        }
    }
    
    public void removeFile(DownloadedFile file) {
        getWritableDatabase().delete(TABLE_NAME, PATH_COLUMN + "=?", new String[] {String.valueOf(file.getPath())});
    }

    private Thread downloadThread = new Thread() {

    	// One 40960-byte buffer reused for every download; only this thread reads into it.
    	private final byte[] buffer = new byte[40960];

        @Override
        public void run() {
            while (true) {
            	// A quick check outside the lock; the poll below takes the lock.
            	if(!downloadQueue.isEmpty()) {
            		synchronized(this) {
            			currentlyDownloadingFile = downloadQueue.poll();
            		}
                    InputStream serviceStream = null;
                    OutputStream fileStream = null;
                    try
                    {
                    	ArrayList<DownloadListener> listeners;
                    	DownloadedFile file;
                        // Snapshot so listener changes on other threads do not disturb iteration
                        // during this download.
                        listeners = new ArrayList<DownloadListener>(downloadListeners);
                        for(DownloadListener dl: listeners) {
                            dl.onDownloadStarted(currentlyDownloadingFile);
                        }

                        file = new DownloadedFile();
                        file.setPath(currentlyDownloadingFile);

                        HttpGet request = new HttpGet(currentlyDownloadingFile);

                        request.setHeader("User-Agent", App.getUserAgent());
                        request.setHeader("x-bally-useragent", App.getUserAgent());
                        request.setHeader("Accept-Language", Locale.getDefault().getLanguage());

                        HttpClient client = new DefaultHttpClient();
                        HttpContext ctx = new BasicHttpContext();

                        // Each download builds a new client and context; no connection state
                        // carries over.
                        HttpResponse response = client.execute(request, ctx);
                        // An error status is a failed download: its body is not saved.
                        if (response.getStatusLine().getStatusCode() >= 300) {
                            throw new IOException("download failed: " + response.getStatusLine());
                        }
                        
                        Header etagHeader = response.getFirstHeader("eTag");
                        HttpEntity entity = response.getEntity();

                        // Can be negative when the length is unknown, and that value is passed to
                        // listeners as fullSize.
                        currentlyDownloadingFileSize = entity.getContentLength();
                        alreadyDownloaded = 0;
                        
                        serviceStream = entity.getContent();
                        
                    	File sdcard = Environment.getExternalStorageDirectory();
                    	Log.i("TAG", "Inside Download Manager = "+sdcard.getAbsolutePath());
                    	if (!sdcard.exists()) {
                    		sdcard = Environment.getDownloadCacheDirectory();
                    	}
            	        File outFile = new File(sdcard, file.getFileName());
            	        file.setLocalPath(outFile.getAbsolutePath());

            	        // createNewFile returns false when the marker already exists, and that
            	        // result is ignored.
            	        File noMedia = new File(sdcard, ".nomedia");
            	        if(!noMedia.createNewFile()) {
            	        	
            	        }
  
                        // Opening the stream truncates any earlier file of the same name.
                        fileStream = new FileOutputStream(outFile);
                        int len = 0;
                        while((len = serviceStream.read(buffer)) != -1) {
                            fileStream.write(buffer, 0, len);
                            // Progress after each read; for example a 100000-byte body gives
                            // 40960, 81920 and then 100000.
                            alreadyDownloaded += len;
                            for(DownloadListener dl: listeners) {
                                dl.onDownloadProgress(file, currentlyDownloadingFileSize, alreadyDownloaded);
                            }
                        }
                        // Closed before the row is written, so the file is complete once the
                        // database lists it.
                        fileStream.close();

                        ContentValues newRow = new ContentValues();
                        newRow.put(PATH_COLUMN, file.getPath());
                        newRow.put(LOCAL_PATH_COLUMN, outFile.getAbsolutePath());
                        newRow.put(CONTENT_TYPE_COLUMN, pathToContentTypeMap.get(file.getPath()));

                        if(etagHeader != null){
                        	newRow.put(ETAG_COLUMN, etagHeader.getValue());
                        }

                        // downloadAndSave already removed the path's old row, so this leaves one
                        // row unless the path was queued more than once.
                        getWritableDatabase().insert(TABLE_NAME, null, newRow);
                        currentlyDownloadingFile = null;
                        for(DownloadListener dl: listeners) {
                            dl.onDownloadFinished(file);
                        }
                    } catch (Exception e) {
                        // Any failure skips the row and onDownloadFinished; the loop moves on to
                        // the next queued path.
                        Log.e("DownloadManager", "downloadThread", e);
                    }
            		
                }
                // Sleeps only when the queue is empty; downloadAndSave wakes it through notifyAll
                // on this thread object. The queue is checked again under its lock, so a path
                // queued just before the wait is not missed.
                if(downloadQueue.isEmpty()) {
                    try {
                        synchronized(this) {
                            if(downloadQueue.isEmpty())
                                wait();
                        }
                    } catch (InterruptedException e) {
                        Log.d(TAG, e.getMessage());
                    }
                }
            }
        }
    };

    /**
     * Guarded by downloadThread's monitor for adds, polls and copies.
     */
    private LinkedList<String> downloadQueue = new LinkedList<String>();

    /**
     * Callbacks run on the download thread, not the caller's.
     */
    public interface DownloadListener {

        void onDownloadStarted(String path);

        void onDownloadProgress(DownloadedFile file, long fullSize, long downloaded);

        void onDownloadFinished(DownloadedFile file);
    }

    /**
     * Sends a full GET and compares the response's eTag header with the stored one. It returns
     * true when they differ or the server sends none.
     */
    public boolean isUpdatedVersionExists(DownloadedFile df) {

    	boolean result = true;
    	
        try {

            HttpGet request = new HttpGet(df.getPath());

            request.setHeader("User-Agent", App.getUserAgent());
            request.setHeader("x-bally-useragent", App.getUserAgent());
            request.setHeader("Accept-Language", Locale.getDefault().getLanguage());

            HttpClient client = new DefaultHttpClient();
            HttpContext ctx = new BasicHttpContext();
            HttpResponse response = client.execute(request, ctx);

            Header etagHeader = response.getFirstHeader("eTag");
            
            // A stored file with no eTag never equals the server's, so it looks updated.
            if(etagHeader != null && etagHeader.getValue().equals(df.geteTag())){
            	result = false;
            }
        } catch(IOException e) {
            Log.e("DownloadManager", "isUpdatedVersionExists", e);
            // A network failure reports no update, the opposite of the default true.
            result = false;
        }
        return result;
    }

}
