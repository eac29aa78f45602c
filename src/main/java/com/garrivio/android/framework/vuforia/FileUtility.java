package com.garrivio.android.framework.vuforia;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a text file off the main thread and answers on it.
 */
public class FileUtility {

	public interface FileUtilityListener {
		void onStarted();

		void onFailed(String reason);

		void onCompleted(String message);
	}

	/**
	 * Calls onStarted, then onCompleted with the file's UTF-8 text, or onFailed with the reason
	 * it could not be read.
	 */
	public static void loadContentFileAsync(final File file, final FileUtilityListener listener) {
		new AsyncTask<Void, Void, String>() {
			private String mFailure;

			@Override
			protected void onPreExecute() {
				listener.onStarted();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					InputStream in = new FileInputStream(file);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;)
						out.write(buffer, 0, n);
					in.close();
					return out.toString("UTF-8");
				} catch (IOException e) {
					mFailure = "Unable to read " + file + ": " + e.getMessage();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null)
					listener.onCompleted(result);
				else
					listener.onFailed(mFailure);
			}
		}.execute();
	}
}
