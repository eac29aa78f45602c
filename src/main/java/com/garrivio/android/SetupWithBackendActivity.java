/*
 * Configures the SetupWithBackendFrameworkActivity base with app key "spicyar", the setup layout
 * and completion handlers. A failure is handed to the inherited doHandleFailSetup. Success opens
 * MainActivity and closes this screen.
 */
package com.garrivio.android;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivio.android.framework.setup.SetupWithBackendFrameworkActivity;
import com.garrivio.android.spicyar.R;

public class SetupWithBackendActivity extends SetupWithBackendFrameworkActivity {

	@Override
	protected String getAppKey() {
		return "spicyar";
	}

	@Override
	protected void onUpdateFailed(int failReason) {
		// Failure handling is left wholly to the base through doHandleFailSetup.
		doHandleFailSetup(failReason);
	}

	@Override
	protected void onUpdateCompleted() {
		startActivity(new Intent(mContext, MainActivity.class));
		// Finishing keeps back from the main screen from reopening setup.
		finish();
	}

	@Override
	protected String getFlurryAPIKey() {
		return null;
	}

	@Override
	protected View getUIView() {

		View layoutUI = mLayoutInflater.inflate(R.layout.layout_setup_ui, null);
		// Binds the inherited status and progress fields to this layout's views.
		mStatusTextView = (TextView) layoutUI.findViewById(R.id.setup_ui_component_status_textview);
		mProgressTextView = (TextView) layoutUI.findViewById(R.id.setup_ui_component_progress_textview);
		mProgressBar = (ProgressBar) layoutUI.findViewById(R.id.setup_ui_component_progressbar);

		return layoutUI;
	}

}
