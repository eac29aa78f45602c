/*
 * Runs the app's start-up flow from its launcher activity and prints what happens instead of
 * asserting anything. It starts UpdateServer over the stubs/content folder and puts the value from
 * start into the garrivio.update.server system property before any activity is built. It then
 * follows each activity the app starts, printing the visible texts whenever they change, until
 * MainActivity opens or 60 seconds pass. Finally it lists the files under the app's external
 * folder, and the server is stopped even if a step throws.
 */
package com.garrivio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivio.stub.UpdateServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: plays the host's part. It starts the update stand-in on this
 * machine, opens the manifest's launcher activity as Android would, lets its background work run,
 * and prints each screen that opens with its visible texts. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStarter {

	@Test
	public void start() throws Exception {
		UpdateServer server = new UpdateServer();
		// Set before the first activity is built, so the app can read it from its very first
		// screen.
		System.setProperty("garrivio.update.server", server.start(new File("stubs/content"), "UPDATE_SECRET"));
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			String shown = null;
			// A single 60-second budget covers all screens together, not each one.
			long deadline = System.currentTimeMillis() + 60000;
			while (intent != null && System.currentTimeMillis() < deadline) {
				Activity activity = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
				System.out.println("== screen opened: " + activity.getClass().getName());
				// Cleared so that the inner loop waits for the next start; for MainActivity the
				// inner loop is skipped, intent stays null, and the outer loop ends.
				intent = null;
				while (intent == null && !(activity instanceof MainActivity) && System.currentTimeMillis() < deadline) {
					String texts = visibleTexts(activity.getWindow().getDecorView(), new ArrayList<String>()).toString();
					// Printed only when the texts change, so a screen that sits unchanged prints
					// once.
					if (!texts.equals(shown)) {
						System.out.println("   " + texts);
						shown = texts;
					}
					shadowOf(Looper.getMainLooper()).idle();
					// The application's shadow collects startActivity calls made from any context
					// of the app, so starts from background callbacks are caught too.
					intent = shadowOf(app).getNextStartedActivity();
					Thread.sleep(10);
				}
				if (activity instanceof MainActivity) {
					System.out.println("   " + visibleTexts(activity.getWindow().getDecorView(), new ArrayList<String>()));
				}
			}
			File external = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName());
			System.out.println("== content in " + external);
			printFiles(external, "   ");
		} finally {
			server.stop();
		}
	}

	/**
	 * Depth-first walk that stops at hidden views. A TextView with text or an ImageView with a
	 * content description is recorded as a leaf, and only other ViewGroups are descended.
	 */
	private static List<String> visibleTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ImageView && view.getContentDescription() != null) {
			texts.add("[" + view.getContentDescription() + "]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return texts;
	}

	private static void printFiles(File folder, String indent) {
		// Prints folders with a trailing slash and indents each level by three more spaces.
		for (File file : folder.listFiles()) {
			System.out.println(indent + file.getName() + (file.isDirectory() ? "/" : ""));
			if (file.isDirectory()) {
				printFiles(file, indent + "   ");
			}
		}
	}
}
