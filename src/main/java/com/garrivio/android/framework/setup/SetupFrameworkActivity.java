/*
 * Base screen that, on start, decides whether to ask a server for media updates, then downloads
 * and installs each listed archive while showing progress, and reports the outcome to a subclass
 * through onUpdateCompleted or onUpdateFailed. onPostCreate builds the request URL and takes one
 * of three paths: fail for lack of a connection on a first run, complete at once when offline or
 * checked recently, or call doCheckUpdates. A successful JSON reply fills mFilesList, and
 * doUpdateQueue starts one SmartZipDU per entry; the listener callbacks drive the widgets and
 * count installs. onBackPressed and onDestroy read mHttpGetAsync and mUpdateQueue to inspect or
 * stop the running work.
 */
package com.garrivio.android.framework.setup;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivio.android.framework.BaseActivity;
import com.garrivio.android.framework.Preferences;
import com.garrivio.android.framework.R;
import com.garrivio.android.framework.network.HttpGetAsync;
import com.garrivio.android.framework.network.SmartZipDU;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SetupFrameworkActivity extends BaseActivity implements
		SmartZipDU.SmartZipDUListener {
	/**
	 * Reason codes passed to onUpdateFailed; doHandleFailSetup maps each to dialog text and shows
	 * nothing for any other value.
	 */
	protected static final int FAIL_REASON_NO_CONNECTION = 0;
	protected static final int FAIL_REASON_REJECTED_BY_API = 1;
	protected static final int FAIL_REASON_INVALID_API = 2;
	protected static final int FAIL_REASON_DOWNLOAD = 3;
	protected static final int FAIL_REASON_UNZIP = 4;

	/**
	 * onPostCreate appends "?current=" and a time to this address, so the returned address is
	 * expected to carry no query of its own.
	 */
	protected abstract String getUpdateURL();

	/**
	 * Reached when offline with media already stored, when checked recently, when the server lists
	 * no files, or once every listed file has installed.
	 */
	protected abstract void onUpdateCompleted();

	/**
	 * Receives one of the FAIL_REASON_ codes; doHandleFailSetup can turn it into an error dialog.
	 */
	protected abstract void onUpdateFailed(int failReason);

	protected TextView mStatusTextView;
	protected TextView mProgressTextView;
	protected ProgressBar mProgressBar;

	private FrameLayout mFrameLayout;
	private String mUpdateURL;
	private HttpGetAsync mHttpGetAsync;
	/**
	 * URLs from the reply's files array, in reply order; its size is the install count that
	 * finishes the update.
	 */
	private ArrayList<String> mFilesList;
	private Queue<SmartZipDU> mUpdateQueue;
	private Iterator<SmartZipDU> mUpdateIterator;
	/**
	 * Raised by each onUnzipFinished; the update completes when it equals mFilesList.size().
	 */
	private int mInstalledCount;
	/**
	 * final_version from the reply, written to preferences only after every file has installed.
	 */
	private int mFinalVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The container stays empty until onPostCreate adds the setup view.
		mFrameLayout = new FrameLayout(mContext);

		setContentView(mFrameLayout);
	}

	/**
	 * Subclasses may override this to supply another view, but they must still assign the three
	 * widget fields, because every callback writes to them without a null check.
	 */
	protected View getUIView() {
		View view = mLayoutInflater.inflate(
				R.layout.framework_layout_setup_ui, null);

		mStatusTextView = (TextView) view
				.findViewById(R.id.framework_setup_ui_component_status_textview);
		mProgressTextView = (TextView) view
				.findViewById(R.id.framework_setup_ui_component_progress_textview);
		mProgressBar = (ProgressBar) view
				.findViewById(R.id.framework_setup_ui_component_progressbar);

		return view;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		mFrameLayout.addView(getUIView());

		mStatusTextView.setText("Checking for updates.");
		mProgressTextView.setText("Please wait");

		// Appending the current time makes each request URL distinct.
		mUpdateURL = getUpdateURL() + "?current="
				+ System.currentTimeMillis();

		// A stored version of 0 is treated as the first run, so without a connection setup fails
		// instead of completing.
		int mediaVersion = mPreferences.getMediaVersion();

		if (mediaVersion == 0) {

			// If it is the first time, check internet first

			if (!isConnectivity())
				onUpdateFailed(FAIL_REASON_NO_CONNECTION);
			else
				doCheckUpdates(mediaVersion);

		} else {
			/*
			 * Possible case : 1. Online checked recently 2. Online checked
			 * recently, but no internet now
			 */

			if (!isConnectivity())
				onUpdateCompleted();
			else {

				// Check again only after more than SETUP_CHECK_UPDATES_INTERVAL milliseconds since
				// the last stored check; e.g. with an interval of 1000 and a last check 1500 ms
				// ago, 1500 > 1000 starts a check.
				if (System.currentTimeMillis()
						- mPreferences.getLastCheckUpdate() > Preferences.SETUP_CHECK_UPDATES_INTERVAL) {

					doCheckUpdates(mediaVersion);

				} else {
					onUpdateCompleted();
				}

			}

		}
	}

	private void doCheckUpdates(int mediaVersion) {
		mStatusTextView.setText("Checking for updates.");
		mProgressBar.setIndeterminate(true);
		mProgressTextView.setText("Please wait");

		// The reply must be a JSON object with a boolean result, a files array and, when files is
		// non-empty, an integer final_version; a missing key throws JSONException, which ends as
		// FAIL_REASON_INVALID_API.
		mHttpGetAsync = new HttpGetAsync(mContext, mUpdateURL
				+ "&secret=UPDATE_SECRET&media_version=" + mediaVersion, null,
				new HttpGetAsync.HttpGetAsyncListener() {

					@Override
					public void onStarted(String url) {
					}

					@Override
					public void onFinished(String url, String response) {
						try {
							JSONObject object = new JSONObject(response);

							boolean result = object.getBoolean("result");

							if (!result)
								onUpdateFailed(FAIL_REASON_REJECTED_BY_API);
							else {
								JSONArray array = object
										.getJSONArray("files");

								// An empty list means nothing new: the check time is stored so
								// later starts skip the check within the interval, and the stored
								// version stays as it was.
								if (array.length() == 0) {
									mPreferences
											.setLastCheckUpdate(System
													.currentTimeMillis());
									onUpdateCompleted();
								} else {
									mFinalVersion = object
											.getInt("final_version");

									mFilesList = new ArrayList<String>();
									for (int i = 0; i < array.length(); i++) {
										mFilesList.add(array.getString(i));
									}

									doUpdateQueue();
								}
							}

						} catch (JSONException e) {
							onUpdateFailed(FAIL_REASON_INVALID_API);
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(String url, int statusCode) {
						onUpdateFailed(FAIL_REASON_INVALID_API);
					}
				});

		mHttpGetAsync.execute();
	}

	/**
	 * Builds one SmartZipDU per URL, each given mExternalStorage and this activity as listener,
	 * then starts them all in list order in a single loop.
	 */
	private void doUpdateQueue() {
		mUpdateQueue = new LinkedList<SmartZipDU>();

		for (String url : mFilesList) {
			mUpdateQueue.add(new SmartZipDU(url, mExternalStorage, this));
		}

		mUpdateIterator = mUpdateQueue.iterator();

		while (mUpdateIterator.hasNext()) {
			synchronized (mUpdateIterator) {
				SmartZipDU smartZipDU = mUpdateIterator.next();
				smartZipDU.start();
			}
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onDownloadStarted() {
		// The bar leaves the indeterminate state set in doCheckUpdates once a download begins.
		mProgressBar.setIndeterminate(false);
	}

	@Override
	public void onDownloadProgress(String url, String name, int progress) {
		// progress is read as a percent: 42 sets the bar to 42 and the text to "42%".
		mStatusTextView.setText("Downloading " + name);

		mProgressBar.setProgress(progress);

		mProgressTextView.setText(progress + "%");
	}

	@Override
	public void onDownloadFailed(String url, String name, String cause) {
		mStatusTextView.setText("Failed to download " + name);
		// One failed file reports failure of the whole update.
		onUpdateFailed(FAIL_REASON_DOWNLOAD);
	}

	@Override
	public void onDownloadFinished(String url, String name, File file) {
		mStatusTextView.setText("Downlaod Finished " + name);

		mProgressBar.setProgress(100);

		mProgressTextView.setText("100%");
	}

	@Override
	public void onUnzipStarted() {
	}

	@Override
	public void onUnzipProgress(String url, String name, int progress) {
		mStatusTextView.setText("Installing " + name);

		mProgressBar.setProgress(progress);

		mProgressTextView.setText(progress + "%");
	}

	@Override
	public void onUnzipFailed(String url, String name, String cause) {
		mStatusTextView.setText("Failed to install " + name);
		onUpdateFailed(FAIL_REASON_UNZIP);
	}

	@Override
	public void onUnzipFinished(String url, String name) {
		mStatusTextView.setText("Installed " + name);

		mProgressBar.setProgress(100);

		mProgressTextView.setText("100%");

		// Complete only when every listed file has installed: after a failed one the version is not
		// stored, so the next check fetches it again.
		if (++mInstalledCount == mFilesList.size()) {
			mStatusTextView.setText("Successfully install updates.");

			mProgressTextView.setText(null);

			mPreferences.setMediaVersion(mFinalVersion);
			mPreferences.setLastCheckUpdate(System.currentTimeMillis());
			onUpdateCompleted();
		}
	}

	@Override
	public void onCancelled(String url, String name) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Work still running stops with the screen, so it calls back into it no more.
		if (mHttpGetAsync != null)
			mHttpGetAsync.cancel(true);
		if (mUpdateQueue != null)
			for (SmartZipDU smartZipDU : mUpdateQueue)
				smartZipDU.stop();
	}

	/**
	 * Meant to be called from a subclass's onUpdateFailed; rejected and invalid replies give the
	 * same retry message.
	 */
	protected void doHandleFailSetup(int reason) {
		switch (reason) {
		case FAIL_REASON_NO_CONNECTION:
			doShowErrorDialog("Update cancelled", "No Internet connection.");
			break;
		case FAIL_REASON_REJECTED_BY_API:
			doShowErrorDialog("Update failed", "Please try again");
			break;
		case FAIL_REASON_INVALID_API:
			doShowErrorDialog("Update failed", "Please try again");
			break;
		case FAIL_REASON_DOWNLOAD:
			doShowErrorDialog("Update failed", "Internet connection timeout.");
			break;
		case FAIL_REASON_UNZIP:
			doShowErrorDialog("Update failed",
					"Please check your free space of external storage.");
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (mHttpGetAsync != null
				&& mHttpGetAsync.getStatus() != AsyncTask.Status.FINISHED) {
			Toast.makeText(mContext, "Checking! Cancel?", Toast.LENGTH_SHORT)
					.show();
		} else {

			// mUpdateQueue stays null until a reply lists files, so a null queue means there are
			// no downloads to wait for.
			if (mUpdateQueue != null) {

				boolean working = false;

				Iterator<SmartZipDU> iterator = mUpdateQueue.iterator();
				while (iterator.hasNext()) {
					SmartZipDU smartZipDU = iterator.next();
					if(smartZipDU.isDownloading() || smartZipDU.isUnzipping()) {
						working = true;
						break;
					}
				}

				if(working)
					Toast.makeText(mContext, "Updating! Cancel?",
							Toast.LENGTH_SHORT).show();	
				else
					finish();
			} else
				finish();
		}
	}
}
