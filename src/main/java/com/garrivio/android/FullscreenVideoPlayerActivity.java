/*
 * Supplies the top and bottom control bars that the ARVideoFullscreenActivity base places around
 * the video. The bars are inflated into the inherited view fields, and this activity is their
 * click and touch listener. Seek bar drags move the video. Each share action logs a Flurry
 * ENTER_MENU event. Facebook sharing opens ShareFacebookActivity with the entry's text and image,
 * while Twitter and website sharing keep the base behaviour.
 */
package com.garrivio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.garrivio.ShareFacebookActivity;
import com.garrivio.android.framework.ar.ARVideoFullscreenActivity;
import com.garrivio.android.framework.vuforia.entry.ShareFacebookEntry;
import com.garrivio.android.framework.vuforia.entry.ShareTwitterEntry;
import com.garrivio.android.framework.vuforia.entry.ShareWebViewEntry;
import com.garrivio.android.spicyar.R;

import java.io.File;
import java.util.HashMap;

public class FullscreenVideoPlayerActivity extends ARVideoFullscreenActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared only after the base onCreate has run.
		mCloseOnFinished = false;

	}

	@Override
	protected View getTopLayoutView() {

		View topLayout = mLayoutInflater.inflate(R.layout.layout_ar_video_fullscreen_top, null);
		mBackImageView = (ImageView) topLayout.findViewById(R.id.ar_video_fullscreen_back_imageview);
		mShareImageView = (ImageView) topLayout.findViewById(R.id.ar_video_fullscreen_share_imageview);
		// Clicks and touches on these views go to this activity's inherited listener methods.
		mBackImageView.setOnClickListener(this);
		mShareImageView.setOnClickListener(this);
		mBackImageView.setOnTouchListener(this);
		mShareImageView.setOnTouchListener(this);
		return topLayout;
	}

	@Override
	protected View getBottomLayoutView() {

		View bottomLayout = mLayoutInflater.inflate(R.layout.layout_ar_video_fullscreen_bottom, null);
		mPlayImageView = (ImageView) bottomLayout.findViewById(R.id.ar_video_fullscreen_play_imageview);
		mPauseImageView = (ImageView) bottomLayout.findViewById(R.id.ar_video_fullscreen_pause_imageview);
		mReplayImageView = (ImageView) bottomLayout.findViewById(R.id.ar_video_fullscreen_replay_imageview);
		mSeekBar = (SeekBar) bottomLayout.findViewById(R.id.ar_video_fullscreen_seekbar);

		// Set Default
		mPlayImageView.setVisibility(View.GONE);
		mPauseImageView.setVisibility(View.VISIBLE);

		mPlayImageView.setOnClickListener(this);
		mPauseImageView.setOnClickListener(this);
		mReplayImageView.setOnClickListener(this);

		mPlayImageView.setOnTouchListener(this);
		mReplayImageView.setOnTouchListener(this);
		mPauseImageView.setOnTouchListener(this);

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// Only user drags seek, so progress set from code does not loop back into seekTo;
				// the raw progress is the seek position, so the bar's range must use the video's
				// position units.
				if (fromUser) {
					mCounter = 0;
					mVideoView.seekTo(progress);
				}
			}
		});

		if (mRequiredMediaPlayer) {
			mSeekBar.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the bar's space in the layout.
			mSeekBar.setVisibility(View.INVISIBLE);
		}

		return bottomLayout;
	}

	@Override
	protected void performShareFacebook(ShareFacebookEntry shareFacebookEntry) {
		HashMap<String, String> flurryParamsMap = new HashMap<>();
		flurryParamsMap.put("MENU", "SHARE_FACEBOOK");
		logFlurryEventWithParameters("ENTER_MENU", flurryParamsMap);
		Intent intent = new Intent(mContext, ShareFacebookActivity.class);
		intent.putExtra(ShareFacebookActivity.EXTRA_MESSAGE, shareFacebookEntry.getText());
		// Both extras are always sent because ShareFacebookActivity reads them only as a pair; an
		// image path such as img/a.jpg becomes an absolute path under mExternalStorage.
		intent.putExtra(ShareFacebookActivity.EXTRA_IMAGE, new File(mExternalStorage, shareFacebookEntry.getImagePath()).getAbsolutePath());
		startActivity(intent);
	}

	@Override
	protected void performShareTwitter(ShareTwitterEntry shareTwitterEntry) {
		// The base share action runs before the event is logged.
		super.performShareTwitter(shareTwitterEntry);
		HashMap<String, String> flurryParamsMap = new HashMap<>();
		flurryParamsMap.put("MENU", "SHARE_TWITTER");
		logFlurryEventWithParameters("ENTER_MENU", flurryParamsMap);
	}

	@Override
	protected void performShareWebView(ShareWebViewEntry shareWebViewEntry) {
		super.performShareWebView(shareWebViewEntry);
		HashMap<String, String> flurryParamsMap = new HashMap<>();
		flurryParamsMap.put("MENU", "VISIT_WEBSITE");
		logFlurryEventWithParameters("ENTER_MENU", flurryParamsMap);
	}

	@Override
	protected String getFlurryAPIKey() {
		return getResources().getString(R.string.flurry_api_key);
	}

}
