package com.talreria.core.tools;

import android.content.Context;

import com.talreria.core.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple logger; logged data is written to a file in the app's private
 * files dir. A new log file is used every day and older log files are
 * deleted. When the buffer grows beyond 50kb it is flushed to the disk in
 * another thread and truncated. To keep the buffer from getting too stale,
 * it is also flushed to the disk every half hour. In either case
 * flushLogsToDisk is called. Data still in the buffer is lost if the process
 * dies before a flush.
 * 
 * The current log file can be obtained by calling the exportFile method.
 */

public class LoggerManager {

    // Used for the Logcat TAG for this class
    private final static String TAG = "LoggerManager";

    // The singleton
    private static LoggerManager sInstance;

    /* format ddMMyyy */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyy");
    /**
     * SimpleDateFormat is not thread-safe. These shared formatters are used from log callers, the
     * timer and flush threads.
     */
    private static final SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss");

    // The buffer where the string is kept before being flushed to disk
    private StringBuffer mLogBuffer = new StringBuffer();

    // A reference to the context used to get the current app private dir
    private Context mContext;

    // Maximum buffer size before writing to disk, work around to prevent
    // memory overflows.
    private static final int LOG_MAX_SIZE_TO_FLUSH = 1024 * 50;

    // The time period between manual disk flushes check (half hour)
    private static final int FLUSH_PERIOD = 1000 * 60 * 30;

    /**
     * Not read anywhere in this class.
     */
    private static final boolean DUPLICATE_IN_LOGS = true;

    // The disk flush thread, re-used
    private Timer mFlushTimer;

    /**
     * Private Constructor
     * 
     * @param ctx the context used to access the private files dir
     */
    private LoggerManager(Context ctx) {
        mContext = ctx;

        // Init our thread that will be used to flush the buffer to disk every X
        // period of time, if the buffer is not big enough by the time we get
        // here we will flush on FLUSH_PERIOD interval
        TimerTask flushTask = new TimerTask() {
            @Override
            public void run() {
                flushLogsToDisk();
            }
        };

        mFlushTimer = new Timer();
        // The first flush comes one FLUSH_PERIOD after creation and then every 30 minutes, on a
        // single Timer thread.
        mFlushTimer.schedule(flushTask, FLUSH_PERIOD, FLUSH_PERIOD);
    }

    /**
     * Deletes the log files of previous days from the app's private files dir
     */
    private void clearOldFiles() {

        // listFiles can return null when the dir cannot be read, which would throw here.
        for (final File f : mContext.getFilesDir().listFiles()) {

            // Just to be sure and do not brake other stuff on the filesystem
            if (f.getName().startsWith("dfc") && f.getName().endsWith(".log")) {
                // Compares against today's name at the moment of the call, so right after midnight
                // the previous day's file is deleted even if it was just written.
                if (!f.getName().equals(getCurrentFileName())) {
                    f.delete();
                }
            }
        }
    }

    /**
     * 
     * Generates the filename
     * 
     * @return The filename
     */
    private String getCurrentFileName() {
        // generating the file name
        return "dfc_" + sdf.format(new Date()) + ".log";
    }

    /**
     * The factory method
     * 
     * @param ctx a context; its application context is used
     * @return the singleton instance
     */
    public static LoggerManager getInstance(Context ctx) {

        // Not synchronized, so concurrent first calls can create two instances and two timers.
        if (sInstance == null) {
            sInstance = new LoggerManager(ctx.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Call this to finish logging and cleanly destroy the instance
     */
    public synchronized void finishLoggerManager() {

        flushLogsToDisk();
        sInstance = null;
        // After this, log silently drops messages. A flush already queued sees the null buffer and
        // the null context and does nothing.
        mLogBuffer = null;
        mContext = null;
        mFlushTimer.cancel();
        mFlushTimer = null;
    }

    /**
     * Main log function, gets some strings to be written to the current log
     * file as one line prefixed with the current time.
     * 
     * @param vars the strings to log
     */
    public void log(String... vars) {

        // The buffer reference is read again on each use, so finishLoggerManager running
        // concurrently can null it between the check and the appends.
        if (mLogBuffer != null) {
            // Append date
            mLogBuffer.append(sdf_time.format(new Date())).append(" ");

            // Append the flags
			for (final String var : vars) {
				mLogBuffer.append(var).append(" ");
			}

            mLogBuffer.append("\n");

            // If we are big enough we flush the logs in another thread to
            // prevent UI lockups
            if (mLogBuffer.length() > LOG_MAX_SIZE_TO_FLUSH) {
                new Thread() {
                    @Override
                    public void run() {
                        flushLogsToDisk();
                    }
                }.start();
            }
        }
    }

    /**
     * Internal method that appends the buffer to the current log file on the
     * disk and empties the buffer; it is synchronized to prevent concurrent
     * flushes. Old log files are cleaned up afterwards.
     * 
     * This method is called every half hour and whenever the buffer grows
     * too big.
     */
    private synchronized void flushLogsToDisk() {

        // An empty buffer skips writing but still runs the old-file cleanup.
        if (mLogBuffer != null && mLogBuffer.length() > 0) {

            FileOutputStream fos = null;

            try {
                // Init the streams to write the file
                fos = mContext.openFileOutput(getCurrentFileName(), Context.MODE_APPEND);
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));

                // write to file
                bw.write(mLogBuffer.toString());

                // Delete the buffer
                mLogBuffer.setLength(0);

                // Flush the written data into the file
                bw.flush();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "unable to create/open file for logging", e);
            } catch (IOException ex) {
                Log.e(TAG, "unable to write buffer content to log file", ex);
            } finally {

                // close the stream
                Utils.safeClose(fos);
            }
        }

        // do a clean up when we flush to the disk, unless finishLoggerManager has run
        if (mContext != null) {
            clearOldFiles();
        }
    }

    /**
     * Flushes the buffered logs to the disk and returns a reference to the
     * current log file.
     * 
     * @return the file reference for the currently open file for logging
     */
    public File exportFile() {
        flushLogsToDisk();
        // After finishLoggerManager, mContext is null and this throws.
        return new File(mContext.getFilesDir(), getCurrentFileName());
    }

}
