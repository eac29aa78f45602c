/*
 * Tests FullscreenVideoPlayerActivity using the extras ARActivity sends: movieName,
 * currentSeekPosition fixed at 1200, shareCount, and bundles share_1 to share_N from each
 * ShareEntry's getBundle. start records every controller for stopTimers and keeps the latest
 * activity in mActivity, which view, choose and the assertion helpers all read. Playback is driven
 * through ShadowVideoView, and tick steps the main looper until the app's timer updates the seek
 * bar. Share choices go through the latest AlertDialog and the next started activity.
 */
package com.garrivio.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.garrivio.ShareFacebookActivity;
import com.garrivio.android.framework.vuforia.entry.ShareEntry;
import com.garrivio.android.framework.vuforia.entry.ShareFacebookEntry;
import com.garrivio.android.framework.vuforia.entry.ShareTwitterEntry;
import com.garrivio.android.framework.vuforia.entry.ShareWebViewEntry;
import com.garrivio.android.spicyar.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The fullscreen player and its share menu, started with the extras ARActivity gives it. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoPlayerActivityTest {
	/**
	 * Some tests start several activities, so all of them are kept for teardown.
	 */
	private final List<ActivityController<?>> mControllers = new ArrayList<>();
	private final File mAppFolder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.garrivio.android.spicyar");
	/**
	 * The absolute file that the relative share path "res/Share/spicy.png" is expected to resolve
	 * to.
	 */
	private final File mImage = new File(mAppFolder, "res/Share/spicy.png");
	private FullscreenVideoPlayerActivity mActivity;

	@After
	public void stopTimers() {
		// Every activity built is paused, not only the last, so each one's pause handling runs
		// before the next test.
		for (ActivityController<?> controller : mControllers) {
			controller.pause();
		}
	}

	private static Intent intent(String movieName, ShareEntry... entries) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullscreenVideoPlayerActivity.class);
		intent.putExtra("movieName", movieName);
		intent.putExtra("currentSeekPosition", 1200);
		intent.putExtra("shareCount", entries.length);
		for (int i = 0; i < entries.length; i++) {
			// Bundles are numbered from 1, so an entry's position in entries becomes its menu row
			// unless it is filtered out.
			intent.putExtra("share_" + (i + 1), entries[i].getBundle());
		}
		return intent;
	}

	private String movie() throws Exception {
		File movie = new File(mAppFolder, "res/Videos/spicy_player.mp4");
		movie.getParentFile().mkdirs();
		// One zero byte is enough, because the player only needs the file to exist; a missing path
		// makes it finish.
		Files.write(movie.toPath(), new byte[] { 0 });
		return movie.getAbsolutePath();
	}

	private FullscreenVideoPlayerActivity start(Intent intent) {
		ActivityController<FullscreenVideoPlayerActivity> controller = Robolectric.buildActivity(FullscreenVideoPlayerActivity.class, intent);
		mControllers.add(controller);
		return mActivity = controller.setup().get();
	}

	private <T extends View> T view(int id) {
		return mActivity.findViewById(id);
	}

	private VideoView videoView() {
		return view(R.id.framework_activity_ar_video_fullscreen_videoview);
	}

	/** Prepares a 10 s video through the player's own listener and returns the seek bar. */
	private SeekBar prepare() {
		shadowOf(videoView()).setDuration(10000);
		// Calling the listener that the activity registered mimics preparation, after which the
		// seek bar's max is the 10000 ms duration.
		shadowOf(videoView()).getOnPreparedListener().onPrepared(null);
		return view(R.id.ar_video_fullscreen_seekbar);
	}

	private static void tap(View view, float x, float y) {
		// A full DOWN then UP gesture, so both the seek bar and the screen's touch handling see a
		// complete tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Checks the video state and that one of play and pause is shown. */
	private void assertPlayer(int state, int play) {
		assertEquals(state, shadowOf(videoView()).getCurrentVideoState());
		assertEquals(play, view(R.id.ar_video_fullscreen_play_imageview).getVisibility());
		// Exactly one of the two icons shows: play VISIBLE means pause GONE, and the other way
		// round.
		assertEquals(play == View.VISIBLE ? View.GONE : View.VISIBLE, view(R.id.ar_video_fullscreen_pause_imageview).getVisibility());
	}

	private void assertBars(int visibility) {
		assertEquals(visibility, view(R.id.framework_activity_ar_video_fullscreen_top_layout).getVisibility());
		assertEquals(visibility, view(R.id.framework_activity_ar_video_fullscreen_botom_layout).getVisibility());
	}

	/** Moves the video on and runs the main looper a task at a time until the app's timer ticks once. */
	private static void tick(VideoView videoView, SeekBar seekBar, int position) throws InterruptedException {
		// Moves the shadow's position; the loop ends when the app's timer copies it into the seek
		// bar.
		videoView.seekTo(position);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Tasks run one at a time so the loop stops right after the tick that copies the position,
		// which advances the bar-hiding count by exactly one per call. It sleeps when the queue is
		// idle and gives up after 1000 rounds.
		for (int wait = 0; seekBar.getProgress() != position; wait++) {
			assertTrue("no tick", wait < 1000);
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
			}
		}
	}

	private List<String> shareTitles() {
		// Opens the dialog and reads each row's text from its adapter, so the order and filtering
		// are whatever the activity applied to the bundles.
		view(R.id.ar_video_fullscreen_share_imageview).performClick();
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return titles;
	}

	private Intent choose(int position) {
		// Opens the share menu again on each call and returns the activity the choice started, or
		// null.
		view(R.id.ar_video_fullscreen_share_imageview).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
		return shadowOf(mActivity).getNextStartedActivity();
	}

	private static void assertMenuLogged(String menu) {
		// The whole message must match, including the MENU key.
		String event = "event ENTER_MENU {MENU=" + menu + "}";
		assertTrue(event, ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.equals(event)));
	}

	@Test
	public void playsFromPositionAndControlsPauseReplaySeekAndEnd() throws Exception {
		String movie = movie();
		start(intent(movie));
		assertEquals(movie, shadowOf(videoView()).getVideoPath());
		// The position from the intent is applied as soon as the activity opens.
		assertEquals(1200, videoView().getCurrentPosition());
		assertPlayer(ShadowVideoView.START, View.GONE);

		view(R.id.ar_video_fullscreen_pause_imageview).performClick();
		assertPlayer(ShadowVideoView.PAUSE, View.VISIBLE);
		view(R.id.ar_video_fullscreen_play_imageview).performClick();
		assertPlayer(ShadowVideoView.START, View.GONE);
		view(R.id.ar_video_fullscreen_pause_imageview).performClick();
		// Replay restarts from 0 even when the video is paused.
		view(R.id.ar_video_fullscreen_replay_imageview).performClick();
		assertPlayer(ShadowVideoView.START, View.GONE);
		assertEquals(0, videoView().getCurrentPosition());

		// A tap halfway along the prepared bar seeks there.
		SeekBar seekBar = prepare();
		assertEquals(10000, seekBar.getMax());
		// A tap at the bar's midpoint seeks to roughly half of 10000; the loose range from 2000 to
		// 8000 allows for the bar's padding.
		tap(seekBar, seekBar.getWidth() / 2f, 1);
		assertTrue(seekBar.getProgress() > 2000 && seekBar.getProgress() < 8000);
		// The seek bar's change is passed straight to the video position.
		assertEquals(seekBar.getProgress(), videoView().getCurrentPosition());

		// The app's player stays open at the end, ready to play again.
		shadowOf(videoView()).getOnCompletionListener().onCompletion(null);
		assertFalse(mActivity.isFinishing());
		// Completion leaves the player paused with play showing, instead of finishing.
		assertPlayer(ShadowVideoView.PAUSE, View.VISIBLE);

		// A movie path that doesn't exist makes the activity finish at once.
		assertTrue(start(intent(new File(mAppFolder, "none.mp4").getPath())).isFinishing());

		// A video that needs no media player shows no seek bar.
		start(intent(movie).putExtra("requireMediaPlayer", false));
		// INVISIBLE, not GONE, so the bar still takes its place in the layout.
		assertEquals(View.INVISIBLE, view(R.id.ar_video_fullscreen_seekbar).getVisibility());
	}

	@Test
	public void barsHideAfterThirtyIdleTicksAndATouchShowsThem() throws Exception {
		start(intent(movie()));
		SeekBar seekBar = prepare();
		View screen = mActivity.getWindow().getDecorView();
		// Runs what the activity posted during setup before the first tap.
		shadowOf(Looper.getMainLooper()).idle();
		// The tap shows the bars; they stay for ticks 1 to 29, and tick 30 hides both the top and
		// bottom layouts.
		tap(screen, 160, 240);
		for (int tick = 1; tick < 30; tick++) {
			tick(videoView(), seekBar, tick);
			assertBars(View.VISIBLE);
		}
		tick(videoView(), seekBar, 30);
		assertBars(View.GONE);

		// A touch while the bars are hidden brings them back by the next tick.
		tap(screen, 160, 240);
		tick(videoView(), seekBar, 31);
		assertBars(View.VISIBLE);
	}

	@Test
	public void websiteShowsThePageOverThePausedVideoAndBackResumes() throws Exception {
		ShareWebViewEntry website = new ShareWebViewEntry();
		website.setTitle("Spicy site");
		website.setUrl("http://www.garrivio.example/spicy");
		start(intent(movie(), website, new ShareTwitterEntry(), new ShareFacebookEntry()));
		// The web entry shows its set title, and the Twitter and Facebook entries, given no title,
		// are listed as "Twitter" and "Facebook".
		assertEquals(asList("Spicy site", "Twitter", "Facebook"), shareTitles());

		// Clicks the dialog that shareTitles left open.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		View page = view(R.id.framework_activity_ar_video_fullscreen_webview_layout);
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals("Spicy site", ((TextView) view(R.id.framework_activity_ar_video_fullscreen_webview_title_textview)).getText().toString());
		assertEquals("http://www.garrivio.example/spicy", shadowOf((WebView) view(R.id.framework_activity_ar_video_fullscreen_webview)).getLastLoadedUrl());
		// Opening the page pauses the video underneath it.
		assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView()).getCurrentVideoState());
		assertMenuLogged("VISIT_WEBSITE");

		// Back closes the page and resumes the video instead of finishing the activity.
		mActivity.onBackPressed();
		assertEquals(View.GONE, page.getVisibility());
		assertEquals(ShadowVideoView.START, shadowOf(videoView()).getCurrentVideoState());
		assertFalse(mActivity.isFinishing());
	}

	@Test
	public void twitterSendsTextAndImageToTheInstalledAppElseOpensTheStore() throws Exception {
		ShareTwitterEntry twitter = new ShareTwitterEntry();
		twitter.setImagePath("res/Share/spicy.png");
		twitter.setText("Spicy AR! #spicyar");
		start(intent(movie(), twitter));
		// With no app to take the send, choosing Twitter opens the store page for the Twitter app
		// instead.
		Intent store = choose(0);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.twitter.android", store.getDataString());

		// Registering the composer with an ACTION_SEND image/png filter in the DEFAULT category
		// lets the package manager resolve the share to it, so the next choice targets it
		// directly.
		ComponentName composer = new ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/png");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(composer);
		shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(composer, filter);
		Intent tweet = choose(0);
		assertEquals(composer, tweet.getComponent());
		assertEquals("image/png", tweet.getType());
		assertEquals("Spicy AR! #spicyar", tweet.getStringExtra(Intent.EXTRA_TEXT));
		// The relative image path is resolved against the app folder and passed as a stream URI.
		assertEquals(mImage.getAbsolutePath(), ((Uri) tweet.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertMenuLogged("SHARE_TWITTER");
	}

	@Test
	public void facebookOpensThePostScreenWithCaptionAndAbsoluteImage() throws Exception {
		ShareFacebookEntry facebook = new ShareFacebookEntry();
		facebook.setImagePath("res/Share/spicy.png");
		facebook.setText("Spicy AR!");
		start(intent(movie(), facebook));
		Intent post = choose(0);
		assertEquals(ShareFacebookActivity.class.getName(), post.getComponent().getClassName());
		assertEquals("Spicy AR!", post.getStringExtra(ShareFacebookActivity.EXTRA_MESSAGE));
		// Unlike Twitter, Facebook receives the absolute path as a plain string extra, not a URI.
		assertEquals(mImage.getAbsolutePath(), post.getStringExtra(ShareFacebookActivity.EXTRA_IMAGE));
		assertMenuLogged("SHARE_FACEBOOK");
	}

	@Test
	public void unknownTypesAndMissingBundlesAreSkippedAndNoShareCountLeavesShareInert() throws Exception {
		Intent noCount = intent(movie(), new ShareWebViewEntry());
		noCount.removeExtra("shareCount");
		start(noCount);
		view(R.id.ar_video_fullscreen_share_imageview).performClick();
		// Without shareCount the share icon does nothing, even though share_1 is present.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Bundle mail = new Bundle();
		mail.putString("type", "email");
		mail.putString("title", "Mail");
		Intent intent = intent(movie(), new ShareWebViewEntry(), new ShareWebViewEntry(), new ShareTwitterEntry(), new ShareFacebookEntry());
		intent.putExtra("share_1", mail);
		intent.removeExtra("share_2");
		start(intent);
		// share_1 becomes an unknown "email" type and share_2 is removed, so the first web entry
		// is dropped as unknown and the second as missing; only bundles 3 and 4 remain, in order.
		assertEquals(asList("Twitter", "Facebook"), shareTitles());
	}
}
