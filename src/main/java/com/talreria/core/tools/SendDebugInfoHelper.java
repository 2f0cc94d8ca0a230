/*
 * Collects diagnostics and hands them to an email app. It dumps the system log to a file, takes
 * the export file from LoggerManager, zips the two together and starts a send chooser with the
 * archive attached. Both output files are deleted first, so each run writes them afresh. Failures
 * inside the log dump and the zipping are only logged, so the chooser still opens with whatever
 * archive was written.
 */
package com.talreria.core.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.talreria.core.R;
import com.talreria.core.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SendDebugInfoHelper {
	private static final String TAG = "SendDebugInfoHelper";
	private static final int BUFFER_SIZE = 2048;

	public static void sendDebugInfo(final Activity activity) {
		File logs = Utils.getFile(activity, "system.log");
		if (logs.exists()) logs.delete();
		exportSystemLogs(logs);
		
		File logger = LoggerManager.getInstance(activity).exportFile();
		
		File zipResult = Utils.getFile(activity, "dfc.zip");
		if (zipResult.exists())
			zipResult.delete();
		zip(zipResult, logs, logger);
		
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("plain/text");
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(R.string.send_error_info_email_address) } );
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, Utils.sendErrorInfoSubject());
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zipResult));
        sendIntent.putExtra(Intent.EXTRA_TEXT, "data");
        
        Utils.disableThreadPolicy();
        // Starting the chooser is posted to the UI thread, so sendDebugInfo can be called from a
        // worker thread.
        activity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				activity.startActivity(Intent.createChooser(sendIntent, "Send email to developer:"));
			}
		});
	}
	
	/**
	 * Each input becomes one flat entry named after its file name and is copied in BUFFER_SIZE
	 * chunks; two inputs with the same name would make putNextEntry throw, which is caught and
	 * logged.
	 */
	private static void zip(File output, File... inputs) {
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(output);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER_SIZE];

			for (File input : inputs) {
				FileInputStream fi = new FileInputStream(input);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);

				ZipEntry entry = new ZipEntry(input.getName());
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			out.close();
		} catch (Exception e) {
			Log.e(TAG, "zip", e);
		}
	}

	private static void exportSystemLogs(File output) {
		BufferedWriter writer = null;
		BufferedReader reader = null;
		try {
			Process mLogcatProc = null;
			// logcat -d dumps the current log buffer and exits, so readLine reaches the end of the
			// stream instead of blocking.
			mLogcatProc = Runtime.getRuntime().exec(new String[] { "logcat", "-d" });
			reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));

			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(output)));

			String line;
			String separator = System.getProperty("line.separator");

			while ((line = reader.readLine()) != null) {
				writer.write(line);
				// Lines are rejoined with the platform separator because readLine strips line
				// endings.
				writer.write(separator);
			}
		} catch (IOException e) {
			Log.e(TAG, "sendDebugInfo", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "sendDebugInfo", e);
				}
			}
			if (writer != null) {
				try {
					// Closing the writer flushes its buffer; without this, the last buffered lines
					// could be left out of the file.
					writer.close();
				} catch (IOException e) {
					Log.e(TAG, "sendDebugInfo", e);
				}
			}
		}
	}
}
