package com.garrivio.android.framework.ar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import com.garrivio.android.framework.vuforia.entry.ShareEntry;
import com.garrivio.android.framework.vuforia.entry.VuforiaVideoMarkerEntry;

/**
 * Plays a marker's video on an OpenGL texture (a MediaPlayer drawing into a SurfaceTexture the
 * renderer sets up), or hands it to ARVideoFullscreenActivity. The renderer calls it from the GL
 * thread and the activity from the main thread, so its methods are synchronized.
 */
public class ARVideoPlayerHelper implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String TAG = "ARVideoPlayerHelper";

	public enum MEDIA_STATE {
		NOT_READY, READY, PLAYING, PAUSED, REACHED_END, ERROR
	}

	private Activity mActivity;
	private MediaPlayer mMediaPlayer;
	private SurfaceTexture mSurfaceTexture;
	private VuforiaVideoMarkerEntry mEntry;
	private MEDIA_STATE mState = MEDIA_STATE.NOT_READY;

	public synchronized boolean init() {
		mState = MEDIA_STATE.NOT_READY;
		return true;
	}

	public synchronized boolean deinit() {
		unload();
		if (mSurfaceTexture != null) {
			mSurfaceTexture.release();
			mSurfaceTexture = null;
		}
		return true;
	}

	/** The activity that starts the fullscreen player. */
	public synchronized void setActivity(Activity activity) {
		mActivity = activity;
	}

	/** Called on the GL thread with the external texture the video is drawn into. */
	public synchronized boolean setupSurfaceTexture(int textureID) {
		mSurfaceTexture = new SurfaceTexture(textureID);
		return true;
	}

	/**
	 * Loads the entry's video. Without a surface texture it can only be played fullscreen;
	 * otherwise it is prepared for the texture, NOT_READY until prepared, ERROR if that fails.
	 */
	public synchronized boolean load(VuforiaVideoMarkerEntry entry) {
		unload();
		mEntry = entry;

		if (mSurfaceTexture == null)
			return true;

		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(entry.getAbsoluteVideoPath());
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			// The player keeps its own reference to the surface.
			Surface surface = new Surface(mSurfaceTexture);
			mMediaPlayer.setSurface(surface);
			surface.release();
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "Unable to load " + entry.getAbsoluteVideoPath() + ": " + e);
			mState = MEDIA_STATE.ERROR;
			return false;
		}
		return true;
	}

	public synchronized boolean unload() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mEntry = null;
		mState = MEDIA_STATE.NOT_READY;
		return true;
	}

	public synchronized boolean isPlayableOnTexture() {
		return mMediaPlayer != null;
	}

	public synchronized boolean isPlayableFullscreen() {
		return mEntry != null;
	}

	public synchronized MEDIA_STATE getStatus() {
		return mState;
	}

	public synchronized VuforiaVideoMarkerEntry getEntry() {
		return mEntry;
	}

	/** The video's size in pixels, 0 until it is prepared. */
	public synchronized int getVideoWidth() {
		return mState == MEDIA_STATE.NOT_READY || mState == MEDIA_STATE.ERROR ? 0 : mMediaPlayer.getVideoWidth();
	}

	public synchronized int getVideoHeight() {
		return mState == MEDIA_STATE.NOT_READY || mState == MEDIA_STATE.ERROR ? 0 : mMediaPlayer.getVideoHeight();
	}

	/** Milliseconds played on the texture, 0 before it has started. */
	public synchronized int getCurrentPosition() {
		return mState == MEDIA_STATE.NOT_READY || mState == MEDIA_STATE.ERROR ? 0 : mMediaPlayer.getCurrentPosition();
	}

	/**
	 * Plays from seekPosition (milliseconds), or from where it is when that is negative: on the
	 * texture, or in ARVideoFullscreenActivity, which pauses the texture. False when it cannot.
	 */
	public synchronized boolean play(boolean fullscreen, int seekPosition) {
		if (fullscreen) {
			if (!isPlayableFullscreen() || mActivity == null)
				return false;
			int position = seekPosition >= 0 ? seekPosition : getCurrentPosition();
			pause();

			Intent intent = new Intent(mActivity, ARVideoFullscreenActivity.class);
			intent.putExtra("currentSeekPosition", position);
			intent.putExtra("movieName", mEntry.getAbsoluteVideoPath());
			intent.putExtra("requireMediaPlayer", mEntry.isRequiredMediaPlayer());
			intent.putExtra("shareCount", mEntry.getShareEntries().size());
			int x = 1;
			for (ShareEntry shareEntry : mEntry.getShareEntries())
				intent.putExtra("share_" + (x++), shareEntry.getBundle());
			mActivity.startActivity(intent);
			return true;
		}

		if (!isPlayableOnTexture() || mState == MEDIA_STATE.NOT_READY || mState == MEDIA_STATE.ERROR)
			return false;
		if (seekPosition >= 0)
			mMediaPlayer.seekTo(seekPosition);
		mMediaPlayer.start();
		mState = MEDIA_STATE.PLAYING;
		return true;
	}

	public synchronized boolean pause() {
		if (mState != MEDIA_STATE.PLAYING)
			return false;
		mMediaPlayer.pause();
		mState = MEDIA_STATE.PAUSED;
		return true;
	}

	/**
	 * Called on the GL thread while playing: latches the newest video frame into the texture and
	 * gives the texture coordinate transform for it.
	 */
	public synchronized void updateVideoData(float[] textureMatrix) {
		if (mSurfaceTexture != null && mState == MEDIA_STATE.PLAYING) {
			mSurfaceTexture.updateTexImage();
			mSurfaceTexture.getTransformMatrix(textureMatrix);
		}
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mp) {
		if (mp == mMediaPlayer)
			mState = MEDIA_STATE.READY;
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		if (mp == mMediaPlayer)
			mState = MEDIA_STATE.REACHED_END;
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "Video error " + what + "/" + extra);
		if (mp == mMediaPlayer)
			mState = MEDIA_STATE.ERROR;
		return true;
	}
}
