/*
 * Drives both setup activities under Robolectric against a local UpdateServer that serves the
 * packages found in stubs/content. Each test then checks the files on external storage, the stored
 * preferences, the toasts and dialogs, and which activity opens next. Every test starts from a
 * fresh server, and setUp writes its base URL into the system property the app reads. Helpers swap
 * that property, the active network or blocking files in and out to reach each outcome, and
 * Await.until waits because setup completes asynchronously.
 */
package com.garrivio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.garrivio.android.framework.Preferences;
import com.garrivio.android.framework.network.SmartZipDU;
import com.garrivio.stub.UpdateServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Queue;
import java.util.function.BiConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Both setup screens against the stand-in update server serving stubs/content. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	/**
	 * System property naming the update server's base URL; setUp sets it and tearDown clears it so
	 * no test inherits another's server.
	 */
	private static final String SERVER = "garrivio.update.server";
	/**
	 * Each numerically named subfolder here is one content package, which UpdateServer zips on
	 * request.
	 */
	private static final File CONTENT = new File("stubs/content");

	private final UpdateServer mServer = new UpdateServer();
	private final Preferences mPreferences = new Preferences(RuntimeEnvironment.getApplication());
	private String mBase;
	private File mExternal;

	@Before
	public void setUp() throws Exception {
		// The base URL is kept so tests that point the property elsewhere can restore it.
		mBase = mServer.start(CONTENT, "UPDATE_SECRET");
		System.setProperty(SERVER, mBase);
		// Where the tests expect the unzipped packages and their temporary archives to land.
		mExternal = new File(Environment.getExternalStorageDirectory(), "Android/data/com.garrivio.android.spicyar");
	}

	@After
	public void tearDown() {
		mServer.stop();
		System.clearProperty(SERVER);
	}

	private static Activity start(Class<? extends Activity> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	private static void assertHome(Activity activity) {
		// Reaching home means the setup screen finished itself and its last started intent targets
		// MainActivity.
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** First run installs both packages; within three minutes home opens unasked; later, nothing newer. */
	private void assertSetupFlow(Class<? extends Activity> type) throws Exception {
		Activity activity = start(type);
		Await.until("setup", activity::isFinishing);
		assertHome(activity);
		assertTrue(new File(mExternal, "res/Markers/SpicyAR.xml").exists());
		assertTrue(new File(mExternal, "res/Videos/spicy_player.mp4").exists());
		// The downloaded archive must be deleted once it has been unpacked.
		assertFalse(new File(mExternal, "1420070400.zip").exists());
		// The last-check time must have been stamped during this run, less than a minute ago.
		assertTrue(System.currentTimeMillis() - mPreferences.getLastCheckUpdate() < 60000);

		// With the server down, this second start can only reach home if it skips the check
		// because the last one is recent.
		mServer.stop();
		assertHome(start(type));

		// start picks a new free port, so the property must be updated with the returned URL.
		System.setProperty(SERVER, mServer.start(CONTENT, "UPDATE_SECRET"));
		// Zeroing the last-check time forces a real check; since the newest package is already
		// recorded, UpdateServer lists nothing after it.
		mPreferences.setLastCheckUpdate(0);
		activity = start(type);
		Await.until("nothing newer", activity::isFinishing);
		assertHome(activity);
		assertTrue(mPreferences.getLastCheckUpdate() > 0);
	}

	@Test
	public void backendSetupInstallsEveryPackageThenOpensHome() throws Exception {
		assertSetupFlow(SetupWithBackendActivity.class);
		// The backend flow records the newest package number as its media timestamp.
		assertEquals(1420070400L, mPreferences.getMediaTimestamp());
	}

	@Test
	public void fixedURLSetupInstallsTheFilesThenOpensHome() throws Exception {
		assertSetupFlow(SetupActivity.class);
		// The fixed-URL flow records the same number as its media version instead.
		assertEquals(1420070400, mPreferences.getMediaVersion());
	}

	/** No connection, a non-JSON answer (a 404 page), a failed unzip, a failed download, in that order. */
	private void assertFailures(Class<? extends Activity> type, BiConsumer<Activity, String> end, String... outcomes) throws Exception {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = manager.getActiveNetworkInfo();
		// Clearing the active network info makes the device appear offline; the saved value is put
		// back straight after.
		shadowOf(manager).setActiveNetworkInfo(null);
		end.accept(start(type), outcomes[0]);
		shadowOf(manager).setActiveNetworkInfo(online);

		// Under /nowhere UpdateServer matches no path and answers a 404 text page instead of JSON.
		System.setProperty(SERVER, mBase + "/nowhere");
		end.accept(start(type), outcomes[1]);
		System.setProperty(SERVER, mBase);

		// A file where the packages' res folder belongs.
		File res = new File(mExternal, "res");
		// A plain file named res stops the package folders from being created beneath it, so
		// unzipping fails.
		assertTrue(res.createNewFile());
		end.accept(start(type), outcomes[2]);
		// Waits for the newest archive to be removed so no unzip is still running when res is
		// deleted.
		Await.until("both unzips", () -> !new File(mExternal, "1420070400.zip").exists());
		assertTrue(res.delete());

		// A folder where the first archive is to be written: the last package still installs, yet
		// the update stays incomplete.
		assertTrue(new File(mExternal, "1418601600.zip").mkdir());
		Activity activity = start(type);
		end.accept(activity, outcomes[3]);
		// The activity's private queue of SmartZipDU jobs is read by reflection to wait until none
		// is still downloading or unzipping.
		Queue<SmartZipDU> queue = ReflectionHelpers.getField(activity, "mUpdateQueue");
		Await.until("last package", () -> queue.stream().noneMatch(zip -> zip.isDownloading() || zip.isUnzipping()));
		assertTrue(new File(mExternal, "res/Videos/spicy_player.mp4").exists());
		// A sum of zero matches neither the timestamp nor the version having been stored.
		assertEquals(0, mPreferences.getMediaTimestamp() + mPreferences.getMediaVersion());
		// With the update incomplete, no next activity is started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static void closeDialog(Activity activity, String message) {
		// Waits for a showing dialog with exactly this message, then presses its neutral button.
		Await.until(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Idling the main looper runs the click's handler before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backendSetupBackToastsWhileCheckingAndFailuresEndInADialogWhoseCloseFinishes() throws Exception {
		// A server that never answers keeps the check running.
		Activity activity;
		// The socket is bound with a backlog of one but accept is never called, so a request
		// connects and gets no answer.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty(SERVER, "http://127.0.0.1:" + silent.getLocalPort());
			activity = start(SetupWithBackendActivity.class);
			// Pressing back mid-check must only show a toast, not finish the screen.
			activity.onBackPressed();
			assertEquals("Checking! Cancel?", ShadowToast.getTextOfLatestToast());
			assertFalse(activity.isFinishing());
		}
		// Closing the socket ends the check with a failure, which is shown as the retry dialog.
		closeDialog(activity, "Please try again");
		System.setProperty(SERVER, mBase);

		// The four messages line up with assertFailures' steps: offline, 404 page, failed unzip,
		// failed download.
		assertFailures(SetupWithBackendActivity.class, SetupTest::closeDialog, "No Internet connection.", "Please try again",
				"Please check your free space of external storage.", "Internet connection timeout.");
	}

	@Test
	public void fixedURLSetupFailuresToastTheirReasonAndStay() throws Exception {
		// A failure must show its toast and leave the screen open.
		BiConsumer<Activity, String> toast = (activity, text) -> {
			Await.until(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(activity.isFinishing());
		};
		// The app sends UPDATE_SECRET; this server expects another.
		UpdateServer other = new UpdateServer();
		// Because the secrets differ, UpdateServer answers {"result":false}.
		System.setProperty(SERVER, other.start(CONTENT, "ANOTHER_SECRET"));
		toast.accept(start(SetupActivity.class), "Failed 1");
		other.stop();
		System.setProperty(SERVER, mBase);

		// The failure codes follow the same step order as in assertFailures.
		assertFailures(SetupActivity.class, toast, "Failed 0", "Failed 2", "Failed 4", "Failed 3");
	}
}
