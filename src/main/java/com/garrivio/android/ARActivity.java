/*
 * Supplies app-specific settings to the ARVideoActivity base: dataset and config files under
 * mExternalStorage, portrait orientation, and splash and overlay views. When the base asks for
 * fullscreen playback, it starts FullscreenVideoPlayerActivity with the video path, an optional
 * seek position and the marker's share entries as numbered extras. Detected marker names are
 * logged as Flurry events. A reset request restarts SetupWithBackendActivity.
 */
package com.garrivio.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.garrivio.android.framework.ar.ARVideoActivity;
import com.garrivio.android.framework.ar.DatasetEntry;
import com.garrivio.android.framework.vuforia.entry.ShareEntry;
import com.garrivio.android.framework.vuforia.entry.VuforiaVideoMarkerEntry;
import com.garrivio.android.spicyar.R;

import java.io.File;
import java.util.HashMap;

public class ARActivity extends ARVideoActivity {

	@Override
	protected DatasetEntry getDatasetEntry() {
		// Both files resolve under mExternalStorage, so for a storage root R the markers are read
		// from R/res/Markers/SpicyAR.xml.
		return new DatasetEntry(false, new File(mExternalStorage, "res/Markers/SpicyAR.xml").getAbsolutePath());
	}

	@Override
	protected File getDatasetConfigFile() {
		return new File(mExternalStorage, "res/Android.json");
	}

	@Override
	protected int getScreenOrientation() {
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	@Override
	protected void onARReady() {

	}

	@Override
	protected boolean isHandleExternalFullscreenVideoPlayer() {
		// Returns true, and both onRequestFullscreenVideoPlayer overrides below start the
		// fullscreen activity themselves.
		return true;
	}

	@Override
	protected View getUIView() {
		View layoutUI = LayoutInflater.from(mContext).inflate(R.layout.layout_ar_ui, null);
		layoutUI.findViewById(R.id.ar_ui_back_imageview).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Returning false leaves the touch unconsumed, so the click listener above still fires
		// after the alpha feedback.
		layoutUI.findViewById(R.id.ar_ui_back_imageview).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				handleViewAlphaTouchEvent(event, v);

				return false;
			}
		});

		// The crosshair view is taken from this layout and stored in the inherited field.
		mCrossHairImageView = (ImageView) layoutUI.findViewById(R.id.ar_ui_crosshair_imageview);

		return layoutUI;
	}

	@Override
	protected View getSplashView() {
		return LayoutInflater.from(mContext).inflate(R.layout.layout_ar_splash, null);
	}

	@Override
	public void onRequestFullscreenVideoPlayer(final VuforiaVideoMarkerEntry vuforiaVideoMarkerEntry, final long seekPosition) {
		// runOnUiThread makes the Intent get built and started on the UI thread, whichever thread
		// calls this method.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Start Intent Fullscreen
				Intent intent = new Intent(mContext, FullscreenVideoPlayerActivity.class);
				// The long position is narrowed to int, so values beyond the int range wrap.
				intent.putExtra("currentSeekPosition", (int) seekPosition);
				intent.putExtra("movieName", vuforiaVideoMarkerEntry.getAbsoluteVideoPath());
				intent.putExtra("shareCount", vuforiaVideoMarkerEntry.getShareEntries().size());
				// Numbering starts at 1; two entries give share_1 and share_2 with shareCount 2,
				// so a reader can loop from 1 to shareCount.
				int counter = 1;
				for (ShareEntry shareEntry : vuforiaVideoMarkerEntry.getShareEntries()) {
					intent.putExtra("share_" + (counter++), shareEntry.getBundle());
				}
				startActivity(intent);
			}
		});
	}

	/**
	 * Same launch as above but without a currentSeekPosition extra.
	 */
	@Override
	protected void onRequestFullscreenVideoPlayer(final VuforiaVideoMarkerEntry vuforiaVideoMarkerEntry) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Start Intent Fullscreen
				Intent intent = new Intent(mContext, FullscreenVideoPlayerActivity.class);
				intent.putExtra("movieName", vuforiaVideoMarkerEntry.getAbsoluteVideoPath());
				intent.putExtra("shareCount", vuforiaVideoMarkerEntry.getShareEntries().size());
				int counter = 1;
				for (ShareEntry shareEntry : vuforiaVideoMarkerEntry.getShareEntries()) {
					intent.putExtra("share_" + (counter++), shareEntry.getBundle());
				}
				startActivity(intent);
			}
		});
	}

	@Override
	public synchronized void onRequestMarkerContent(String markerName) {
		// The base handling runs first; the Flurry event is logged only for names that are not
		// blank, so "  " is skipped.
		super.onRequestMarkerContent(markerName);
		if (markerName != null && markerName.trim().length() != 0) {

			HashMap<String, String> flurryParamsMap = new HashMap<>();
			flurryParamsMap.put("MARKER_NAME", markerName);
			logFlurryEventWithParameters("DETECTED_MARKER", flurryParamsMap);

		}
	}

	@Override
	protected String getFlurryAPIKey() {
		return getResources().getString(R.string.flurry_api_key);
	}

	@Override
	protected void onRequestResetupApplication() {
		Toast.makeText(mContext, "Re-Installing Application...", Toast.LENGTH_SHORT).show();
		startActivity(new Intent(mContext, SetupWithBackendActivity.class));
		// Finishing keeps the back button from returning to this AR screen after setup restarts.
		finish();
	}

}
