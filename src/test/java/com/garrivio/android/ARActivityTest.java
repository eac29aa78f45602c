/*
 * Runs the AR scan screens end to end. install writes a marker config, its video and optionally
 * the tracking dataset under the app's external folder. start builds the activity and waits until
 * it has either finished or created its renderer, then creates and sizes the surface by calling
 * the renderer itself. frame tells CameraDevice which target to report, draws one frame and runs
 * the main looper so that UI changes and started activities can be asserted. mRenderer and
 * mVideoPlayerHelper are private fields read by reflection, and mController keeps the last
 * activity so tearDown can shut it down.
 */
package com.garrivio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.garrivio.android.framework.ar.ARDetectActivity;
import com.garrivio.android.framework.ar.ARVideoPlayerHelper;
import com.garrivio.android.framework.ar.ARVideoPlayerHelper.MEDIA_STATE;
import com.garrivio.android.framework.ar.DatasetEntry;
import com.garrivio.android.spicyar.R;
import com.qualcomm.vuforia.CameraDevice;

import android.opengl.GLSurfaceView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The AR scan (ARActivity, ARDetectActivity) on the Vuforia stand-in, with the test's own content. */
@RunWith(RobolectricTestRunner.class)
public class ARActivityTest {
	/**
	 * Size passed to onSurfaceChanged; a tap at (WIDTH/2, HEIGHT/2) lands on the target in view,
	 * while (5, 5) misses it.
	 */
	private static final int WIDTH = 320, HEIGHT = 480;
	private final File mRoot = new File(Environment.getExternalStorageDirectory(), "Android/data/com.garrivio.android.spicyar");
	/**
	 * Only the most recent activity is torn down; the loop test destroys and clears its own on
	 * each pass.
	 */
	private ActivityController<? extends Activity> mController;

	@After
	public void tearDown() {
		// The shown target lives in CameraDevice and outlives the activity, so it is hidden here;
		// otherwise the next test's first frame could detect it.
		CameraDevice.hideTarget();
		if (mController != null)
			mController.pause().stop().destroy();
	}

	/** Android.json with one video marker "Chips" in the play mode, its video, and the dataset with it. */
	private String install(String playMode, boolean dataset) throws IOException {
		File video = new File(mRoot, "res/Videos/chips.mp4");
		write(video, "video");
		// MediaInfo(10000, 100) makes ShadowMediaPlayer treat the file as a 10000 ms clip that
		// takes 100 ms to prepare, which is why the tests idle 100 ms before they expect READY.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10000, 100));
		// play_mode is inserted as given. The tests use "1" to start fullscreen on detection, "2"
		// to play on the target and pause when the target is lost, and "3" and "4" to continue
		// fullscreen when the target is lost during playback.
		write(new File(mRoot, "res/Android.json"), "[{\"markers\":[{\"type\":\"video\",\"name\":\"chips\",\"video\":\"res/Videos/chips.mp4\",\"play_mode\":\"" + playMode
				+ "\",\"share_type\":[{\"type\":\"webview\",\"title\":\"Website\",\"url\":\"http://example.com/\"}]}]}]");
		// Without this file the dataset cannot load and the AR screen finishes, which
		// datasetLoadFailureClosesTheScreen relies on.
		if (dataset)
			write(new File(mRoot, "res/Markers/SpicyAR.xml"), "<QCARConfig><Tracking><ImageTarget name=\"Chips\" size=\"247 173\"/></Tracking></QCARConfig>");
		return video.getAbsolutePath();
	}

	private static void write(File file, String text) throws IOException {
		// Parent folders are created first, and FileWriter overwrites any earlier content, so the
		// loop test can install again with another mode.
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
	}

	private <T extends Activity> T start(Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		mController = controller;
		T activity = controller.get();
		// Finishing is accepted as well, because a failed dataset load closes the screen before
		// any renderer exists.
		Await.until("AR ready", () -> activity.isFinishing() || ReflectionHelpers.getField(activity, "mRenderer") != null);
		if (!activity.isFinishing()) {
			GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(activity, "mRenderer");
			// No GL thread runs here, so the surface callbacks are called directly with null GL
			// objects; sizing has to come before any frame.
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
		}
		return activity;
	}

	/** One frame drawn as the GL thread would, with the named target before the camera or none. */
	private static void frame(Activity activity, String target) {
		if (target == null)
			CameraDevice.hideTarget();
		else
			CameraDevice.showTarget(target);
		((GLSurfaceView.Renderer) ReflectionHelpers.getField(activity, "mRenderer")).onDrawFrame(null);
		// Idling runs what the draw posted to the main thread, such as crosshair changes and
		// activity starts, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(Activity activity, float x, float y) {
		// Only ACTION_UP is sent; the AR screens react to that alone in these tests.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static MEDIA_STATE videoState(Activity activity) {
		return ((ARVideoPlayerHelper) ReflectionHelpers.getField(activity, "mVideoPlayerHelper")).getStatus();
	}

	private static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void scanTapOpensARWhichRestartsSetupWithoutContent() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_scan_imageview).performClick();
		// Flurry events show up in the log under the FlurryAgent tag, so the menu entry is checked
		// through ShadowLog.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.equals("event ENTER_MENU {MENU=SCAN_MARKER}")));
		Intent intent = nextStarted(main);
		assertEquals(ARActivity.class.getName(), intent.getComponent().getClassName());

		// A media version of 3 with no content installed: the AR screen resets it to 0 and sends
		// the user back to SetupWithBackendActivity.
		main.mPreferences.setMediaVersion(3);
		ARActivity ar = Robolectric.buildActivity(ARActivity.class, intent).setup().get();
		assertEquals(0, ar.mPreferences.getMediaVersion());
		assertEquals(SetupWithBackendActivity.class.getName(), nextStarted(ar).getComponent().getClassName());
		assertTrue(ar.isFinishing());
	}

	@Test
	public void datasetLoadFailureClosesTheScreen() throws IOException {
		// The mode doesn't matter here; only the missing dataset does.
		install("2", false);
		assertTrue(start(ARActivity.class).isFinishing());
	}

	@Test
	public void markerInViewInAFullscreenModeStartsThePlayer() throws IOException {
		String video = install("1", true);
		ARActivity ar = start(ARActivity.class);
		View crosshair = ar.findViewById(R.id.ar_ui_crosshair_imageview);
		assertEquals(View.VISIBLE, crosshair.getVisibility());

		frame(ar, "Chips");
		assertEquals(View.GONE, crosshair.getVisibility());
		// The event carries the dataset's spelling "Chips", while the config names the marker
		// "chips".
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.equals("event DETECTED_MARKER {MARKER_NAME=Chips}")));
		Intent intent = nextStarted(ar);
		assertEquals(FullscreenVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(video, intent.getStringExtra("movieName"));
		// Share entries travel as a count plus bundles numbered from share_1, which is the form
		// FullscreenVideoPlayerActivity reads back.
		assertEquals(1, intent.getIntExtra("shareCount", 0));
		assertEquals("Website", intent.getBundleExtra("share_1").getString("title"));

		// Back from the player: the marker is still in view and starts its content again.
		mController.pause().resume();
		// After the pause and resume, the same target, still in view, has to start the player
		// again rather than count as already handled.
		frame(ar, "Chips");
		assertEquals(FullscreenVideoPlayerActivity.class.getName(), nextStarted(ar).getComponent().getClassName());
		frame(ar, null);
		assertEquals(View.VISIBLE, crosshair.getVisibility());
	}

	@Test
	public void videoOnTheMarkerPlaysOnATapInsideTheTarget() throws IOException {
		install("2", true);
		ARActivity ar = start(ARActivity.class);
		frame(ar, "Chips");
		assertEquals(MEDIA_STATE.NOT_READY, videoState(ar));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The player starts NOT_READY and becomes READY only once the 100 ms preparation
		// registered in install has passed.
		assertEquals(MEDIA_STATE.READY, videoState(ar));

		// (5, 5) is outside the target, so the video stays READY; only the centre tap starts it.
		tap(ar, 5, 5);
		assertEquals(MEDIA_STATE.READY, videoState(ar));
		tap(ar, WIDTH / 2, HEIGHT / 2);
		assertEquals(MEDIA_STATE.PLAYING, videoState(ar));

		// Processed: further frames leave it playing; lost, it pauses (mode 2) and is loaded again when seen.
		frame(ar, "Chips");
		assertEquals(MEDIA_STATE.PLAYING, videoState(ar));
		frame(ar, null);
		// In mode 2, losing the target pauses the video in place.
		assertEquals(MEDIA_STATE.PAUSED, videoState(ar));
		// Unlike modes 3 and 4, no activity is started on loss.
		assertNull(nextStarted(ar));
		frame(ar, "Chips");
		// Seeing the target again loads the video afresh, so it is back to NOT_READY instead of
		// resuming.
		assertEquals(MEDIA_STATE.NOT_READY, videoState(ar));
	}

	@Test
	public void lostWhilePlayingContinuesFullscreenAtThePositionReached() throws IOException {
		// Each mode gets a fresh install and activity; the controller is destroyed and cleared at
		// the end of each pass so tearDown doesn't repeat it.
		for (String mode : new String[] {"3", "4"}) {
			install(mode, true);
			ARActivity ar = start(ARActivity.class);
			frame(ar, "Chips");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			tap(ar, WIDTH / 2, HEIGHT / 2);
			// Idling 2500 ms advances ShadowMediaPlayer's clock by exactly that much, so the
			// fullscreen intent must carry 2500 as currentSeekPosition.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
			frame(ar, null);
			Intent intent = nextStarted(ar);
			assertEquals(FullscreenVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(2500, intent.getIntExtra("currentSeekPosition", -1));
			mController.pause().stop().destroy();
			mController = null;
		}
	}

	/** A detection-only screen as an app would write one. */
	public static class ScanActivity extends ARDetectActivity {
		/**
		 * Every detection callback in order, one entry per drawn frame.
		 */
		final List<String> mSeen = new ArrayList<>();

		@Override
		protected DatasetEntry getDatasetEntry() {
			// Resolves to the same dataset file that install writes.
			return new DatasetEntry(false, new File(mExternalStorage, "res/Markers/SpicyAR.xml").getAbsolutePath());
		}

		@Override
		protected int getScreenOrientation() {
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}

		@Override
		protected void onARReady() {
		}

		@Override
		protected void onARUndetectedMarker() {
			mSeen.add("undetected");
		}

		@Override
		protected void onARDetectedMarker(String name) {
			mSeen.add(name);
		}

		@Override
		protected String getFlurryAPIKey() {
			return null;
		}
	}

	@Test
	public void detectActivityReportsEachFrameAndTogglesTheCrosshair() throws IOException {
		install("1", true);
		ScanActivity scan = start(ScanActivity.class);
		View crosshair = scan.findViewById(com.garrivio.android.framework.R.id.framework_activity_ar_video_ui_crosshair_imageview);
		frame(scan, "Chips");
		assertEquals(View.GONE, crosshair.getVisibility());
		frame(scan, "Other");
		frame(scan, null);
		assertEquals(View.VISIBLE, crosshair.getVisibility());
		// Each frame gives exactly one callback: the dataset's target reports its name, and both
		// an unknown target ("Other") and an empty view report undetected.
		assertEquals(List.of("Chips", "undetected", "undetected"), scan.mSeen);
		assertFalse(scan.isFinishing());
	}
}
