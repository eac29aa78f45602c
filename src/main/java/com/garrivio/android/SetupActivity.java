/*
 * Configures the SetupFrameworkActivity base with the update URL, the setup layout and the
 * completion handlers. On completion it opens MainActivity and closes itself. On failure it shows
 * the numeric fail reason in a toast.
 */
package com.garrivio.android;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivio.android.framework.setup.SetupFrameworkActivity;
import com.garrivio.android.spicyar.R;

public class SetupActivity extends SetupFrameworkActivity {

	@Override
	protected String getUpdateURL() {
		// The system property garrivio.update.server, when set, replaces the update host.
		return System.getProperty("garrivio.update.server", "https://apps.arvendor.example")
				+ "/android/2014/ar_ttvs_spicy/update.php";
	}

	@Override
	protected void onUpdateFailed(int failReason) {
		Toast.makeText(mContext, "Failed " + failReason, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onUpdateCompleted() {
		startActivity(new Intent(mContext, MainActivity.class));
		// Finishing removes setup from the back stack, so back from the main screen does not
		// return here.
		finish();
	}

	@Override
	protected String getFlurryAPIKey() {
		return null;
	}

	@Override
	protected View getUIView() {

		// Binds the inherited status text, progress text and progress bar fields to this layout.
		View layoutUI = mLayoutInflater.inflate(R.layout.layout_setup_ui, null);
		mStatusTextView = (TextView) layoutUI.findViewById(R.id.setup_ui_component_status_textview);
		mProgressTextView = (TextView) layoutUI.findViewById(R.id.setup_ui_component_progress_textview);
		mProgressBar = (ProgressBar) layoutUI.findViewById(R.id.setup_ui_component_progressbar);

		return layoutUI;
	}

}
