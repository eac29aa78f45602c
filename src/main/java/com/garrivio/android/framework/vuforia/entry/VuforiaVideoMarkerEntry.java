/*
 * Describes a marker that plays a video, holding the video path and one of five play-mode codes.
 * setPlayMode turns unknown codes into mode "4" and derives requiredMediaPlayer from the stored
 * mode. The isPlayMode predicates test that stored code, so the mode should change only through
 * setPlayMode to keep the flag in step.
 */
package com.garrivio.android.framework.vuforia.entry;

public class VuforiaVideoMarkerEntry extends VuforiaMarkerEntry {
	public static final String PLAY_MODE_AUTO_FULLSCREEN = "1";
	public static final String PLAY_MODE_ALIGN_MARKER = "2";
	public static final String PLAY_MODE_ALIGN_MARKER_AND_AUTO_FULLSCREEN = "3";
	public static final String PLAY_MODE_ALIGN_MARKER_AND_AUTO_FULLSCREEN_WITH_MEDIA_PLAYER = "4";
	public static final String PLAY_MODE_AUTO_FULLSCREEN_WITH_MEDIA_PLAYER = "5";
	private String absoluteVideoPath;
	/**
	 * The default mode "4" matches requiredMediaPlayer starting as true, which is the value
	 * setPlayMode would derive for it.
	 */
	private String playMode = PLAY_MODE_ALIGN_MARKER_AND_AUTO_FULLSCREEN_WITH_MEDIA_PLAYER;
	private boolean requiredMediaPlayer = true;

	@Override
	public String getTypeDescription() {
		return "Marker for VideoPlayback";
	}

	public String getAbsoluteVideoPath() {
		return absoluteVideoPath;
	}

	public void setAbsoluteVideoPath(String absoluteVideoPath) {
		this.absoluteVideoPath = absoluteVideoPath;
	}

	public String getPlayMode() {
		return playMode;
	}

	public void setPlayMode(String playMode) {
		// Any code other than the five constants, such as "7", is replaced with "4", which then
		// sets requiredMediaPlayer to true. A null argument throws NullPointerException here.
		if (!playMode.equalsIgnoreCase(PLAY_MODE_AUTO_FULLSCREEN) && !playMode.equalsIgnoreCase(PLAY_MODE_ALIGN_MARKER) && !playMode.equalsIgnoreCase(PLAY_MODE_ALIGN_MARKER_AND_AUTO_FULLSCREEN) && !playMode.equalsIgnoreCase(PLAY_MODE_ALIGN_MARKER_AND_AUTO_FULLSCREEN_WITH_MEDIA_PLAYER)
				&& !playMode.equalsIgnoreCase(PLAY_MODE_AUTO_FULLSCREEN_WITH_MEDIA_PLAYER)) {
			playMode = PLAY_MODE_ALIGN_MARKER_AND_AUTO_FULLSCREEN_WITH_MEDIA_PLAYER;
		}

		// Modes "1", "2" and "3" clear requiredMediaPlayer. Modes "4" and "5" set it.
		requiredMediaPlayer = !(playMode.equalsIgnoreCase(PLAY_MODE_AUTO_FULLSCREEN) || playMode.equalsIgnoreCase(PLAY_MODE_ALIGN_MARKER) || playMode.equalsIgnoreCase(PLAY_MODE_ALIGN_MARKER_AND_AUTO_FULLSCREEN));
		this.playMode = playMode;
	}

	public boolean isRequiredMediaPlayer() {
		return requiredMediaPlayer;
	}

	/**
	 * These comparisons ignore case, but all five codes are digits, so case never changes the
	 * result.
	 */
	public boolean isPlayModeAlignMarker() {
		return playMode.equalsIgnoreCase(PLAY_MODE_ALIGN_MARKER);
	}

	public boolean isPlayModeAlignMarkerAndAutoFullscreen() {
		return playMode.equalsIgnoreCase(PLAY_MODE_ALIGN_MARKER_AND_AUTO_FULLSCREEN);
	}

	public boolean isPlayModeAutoFullscreen() {
		return playMode.equalsIgnoreCase(PLAY_MODE_AUTO_FULLSCREEN);
	}

	public boolean isPlayModeAlignMarkerAndAutoFullscreenWithMediaPalyer() {
		return playMode.equalsIgnoreCase(PLAY_MODE_ALIGN_MARKER_AND_AUTO_FULLSCREEN_WITH_MEDIA_PLAYER);
	}

	public boolean isPlayModeAutoFullscreenWithMediaPalyer() {
		return playMode.equalsIgnoreCase(PLAY_MODE_AUTO_FULLSCREEN_WITH_MEDIA_PLAYER);
	}

}
