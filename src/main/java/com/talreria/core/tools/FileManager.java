/*
 * Persists Java-serialized objects in the app's private files and serves locally cached resource
 * files. One shared instance is held through a soft reference, so the garbage collector may drop
 * it and getInstance then builds another. Objects can be read in three ways: blocking, on a
 * background task that hands the result to a post-execute callback, or only when the file is at
 * least as new as a given date. Writes and deletes run on background tasks. loadResource maps a
 * URL to a local path and passes any opened file stream to the caller's callback, while
 * cacheAndLoadData saves a network stream into that file and returns a stream over the saved copy.
 */
package com.talreria.core.tools;

import android.content.Context;

import com.talreria.core.App;
import com.talreria.core.R;
import com.talreria.core.Utils;
import com.talreria.core.resources.ClosableBufferedInputStream;
import com.talreria.core.resources.DataLoadCallback;
import com.talreria.core.resources.StringResourceCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.Date;

public class FileManager {
  
    private static final String TAG = FileManager.class.getSimpleName();
    private final Context appContext;

    private static SoftReference<FileManager> instanceRef;

    /**
     * Synchronized so that two threads cannot each see a cleared reference and each build a
     * separate instance.
     */
    public static synchronized FileManager getInstance() {
        if (instanceRef == null || instanceRef.get() == null) {
            instanceRef = new SoftReference<FileManager>(new FileManager(App.getAppContext()));
        }
        return instanceRef.get();
    }

    private FileManager(Context appContext) {
        this.appContext = appContext;
    }

    @SuppressWarnings("resource")
    public synchronized Object loadObjectFromFile(String name) {
        File file = appContext.getFileStreamPath(name);
        Object myobject = null;
        if (file.exists()) {
            ObjectInputStream is = null;
            try {
                is = new ObjectInputStream(
                        new BufferedInputStream(new FileInputStream(file), 10240));
                myobject = is.readUnshared();
            } catch (Exception e) {
                Log.w(TAG, "Failed to load " + name, e);
            } finally {
                Utils.safeClose(is);
            }
        }
        return myobject;
    }

    /**
     * Runs the same read as loadObjectFromFile on a background task, and onPost receives the
     * object or null. This path does not take the instance lock that the blocking read holds.
     */
    public void loadObjectFromFileAsync(final String name, final AsyncTasks.PostExecutor<Object> onPost) {
        new AsyncTasks.PostExecutorTask<Object>(onPost) {
            @SuppressWarnings("resource")
			@Override
            protected Object doInBackground(Void... params) {
                File file = appContext.getFileStreamPath(name);
                Object myobject = null;
                if (file.exists()) {
                    ObjectInputStream is = null;
                    try {
                        is = new ObjectInputStream(new BufferedInputStream(new FileInputStream(
                                file), 10240));
                        myobject = is.readUnshared();
                    } catch (Exception e) {
                        // Records the failure in the task's inherited error, message and tag
                        // fields instead of throwing from the background thread, and the object
                        // stays null.
                        this.error = e;
                        errorMsg = "Failed to load object " + name + " to file.";
                        TAG = FileManager.TAG;
                    } finally {
                        Utils.safeClose(is);
                    }
                }
                return myobject;
            }
        }.execute();
    }

    /**
     * Returns the object cached under the request's file name plus ".parsed", or null. The cache
     * counts as fresh when its modification time is not before lastModified. For example, a file
     * stamped 5000 ms loads for lastModified 5000 or 4999 and is skipped for 5001. lastModified
     * must be non-null whenever the file exists, since Date.before throws on null.
     */
    @SuppressWarnings("unchecked")
	public <T> T getParsedObject(String requestString, final InputStream stream, Date lastModified)
            throws Exception {
        T obj = null;
        final String fileName = Utils.urlToFileName(requestString) + ".parsed";
        File file = appContext.getFileStreamPath(fileName);
        boolean tryToLoad = file.exists()
                && !new Date(file.lastModified()).before(lastModified);
        if (tryToLoad) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file),
                        10240));
                obj = (T) ois.readObject();
            } catch (Throwable t) {
                Log.d(TAG, "Failed to create input stream for:" + fileName, t);
            } finally {
                Utils.safeClose(ois);
            }
        }
        return obj;
    }

    /**
     * Writes obj to the named private file on a background task and returns before the write
     * happens, so a read issued right after may still see the old contents. obj must be non-null,
     * because toString is called before the try block.
     */
    public void saveObjectInFile(final Object obj, final String name) {

        new AsyncTasks.VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                ObjectOutputStream os = null;
                FileOutputStream fos = null;
                Log.i(TAG, "ResultData Object Written1 " + obj.toString());
                try {
                    // MODE_PRIVATE replaces whatever the file held before.
                    fos = appContext.openFileOutput(name, Context.MODE_PRIVATE);
                    Log.i(TAG, "ResultData Object Written2 " + obj.toString());
                    os = new ObjectOutputStream(new BufferedOutputStream(fos, 10240));
                    Log.i(TAG, "ResultData Object Written3 " + obj.toString());
                    os.writeObject(obj);
                    // The flush pushes the buffered bytes into fos, and then sync forces them to
                    // storage before the task finishes.
                    os.flush();
                    fos.getFD().sync();
                } catch (Exception e) {
                    this.error = e;
                    errorMsg = "Failed to save object " + name + " to file.";
                    TAG = FileManager.TAG;
                } finally {
                    Utils.safeClose(os);
                    Utils.safeClose(fos);
                }
                return null;
            }
        }.execute();

    }

    @SuppressWarnings("resource")
    public LoadResourceResult loadResource(final String dataUrl, DataLoadCallback callback) {
        LoadResourceResult result = new LoadResourceResult();
        result.resourceAccessible = false;
        final String serviceUrl = StringResourceCache.get(appContext, R.string.service_url);
        String anotherFilePathToTry;
        String filePath;
        if (dataUrl.startsWith(serviceUrl)) {
            filePath = Utils.convertUrlToFilePath(dataUrl);
        } else {
            filePath = dataUrl.replaceAll("[\\?\\&]", "_");
        }
        File resourceFile = Utils.getResourceFile(appContext, filePath);
        try {
            if (resourceFile == null || !resourceFile.exists()) {
                if (dataUrl.startsWith(serviceUrl)) {
                    anotherFilePathToTry = Utils.convertUrlToFilePathWithoutPk(dataUrl);
                    // The second lookup is skipped when it gives the same path, because it would
                    // only repeat the lookup that just failed.
                    if (!anotherFilePathToTry.equals(filePath)) {
                        filePath = anotherFilePathToTry;
                        resourceFile = Utils.getResourceFile(appContext, filePath);
                        if (resourceFile != null && resourceFile.exists()) {
                            result.cachedResourceInputStream = new ClosableBufferedInputStream(
                                    new FileInputStream(resourceFile));
                            callback.onLoad(result.cachedResourceInputStream, resourceFile,
                                    new Date(resourceFile.lastModified()), false, true);
                            result.resourceAccessible = true;
                        }
                    }
                }
            } else {
                result.cachedResourceInputStream = new ClosableBufferedInputStream(
                        new FileInputStream(resourceFile));
                callback.onLoad(result.cachedResourceInputStream, resourceFile, new Date(
                        resourceFile.lastModified()), false, true);
                result.resourceAccessible = true;
            }
        } catch (Exception e) {
            // A failure to open the file, or an exception thrown by callback, is logged and leaves
            // resourceAccessible false.
            Log.e(TAG, "unable to use precached file " + dataUrl, e);
        }
        return result;
    }

    /**
     * Maps resourceName the same way as a service URL. A missing file is not an error, because
     * File.delete just returns false.
     */
    public void deleteResourceFile(final String resourceName) {
        new AsyncTasks.VoidTask() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    final String filePath = Utils.convertUrlToFilePath(resourceName);
                    final File resourceFile = Utils.getResourceFile(appContext, filePath);
                    if (resourceFile != null) {
                        resourceFile.delete();
                    }
                } catch (Exception e) {
                    this.error = e;
                    errorMsg = "Failed to delete resource file: " + resourceName;
                    TAG = FileManager.TAG;
                }
                return null;
            }
        }.execute();
    }

    @SuppressWarnings("resource")
    public synchronized InputStream cacheAndLoadData(final String filePath, InputStream stream)
            throws IOException {
        FileOutputStream fileOutput;
        InputStream serviceStream = new BufferedInputStream(stream);
        File resourceFile = Utils.getResourceFile(appContext, filePath);
        if (resourceFile != null) {
            // createNewFile returns false without error when the file already exists, and the
            // FileOutputStream then truncates it.
            resourceFile.createNewFile();
            fileOutput = new FileOutputStream(resourceFile);
            try {
                Utils.copy(serviceStream, fileOutput);
            } catch (IOException e) {
                // A copy broken off partway leaves no truncated file for later loads.
                Utils.safeClose(fileOutput);
                resourceFile.delete();
                throw e;
            } finally {
                serviceStream.close();
                fileOutput.close();
            }
            stream = new BufferedInputStream(new FileInputStream(resourceFile), 10240);
        }
        return stream;
    }

    /**
     * Result of loadResource: resourceAccessible is true only after callback received
     * cachedResourceInputStream, and the caller is left to close that stream.
     */
    public class LoadResourceResult {
        public boolean resourceAccessible;
        public ClosableBufferedInputStream cachedResourceInputStream;
    }
}
