/*
 * Home screen: tapping the scan image logs a Flurry ENTER_MENU event with SCAN_MARKER and opens
 * ARActivity.
 */
package com.garrivio.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garrivio.android.framework.BaseActivity;
import com.garrivio.android.spicyar.R;

import java.util.HashMap;

public class MainActivity extends BaseActivity {

	private ImageView mScanImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mScanImageView = (ImageView) findViewById(R.id.main_scan_imageview);
		mScanImageView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// This activity is the click listener, so the view is matched by identity and taps on any
		// other view do nothing.
		if (v == mScanImageView) {
			HashMap<String, String> flurryParamsMap = new HashMap<>();
			flurryParamsMap.put("MENU", "SCAN_MARKER");
			logFlurryEventWithParameters("ENTER_MENU", flurryParamsMap);
			startActivity(new Intent(mContext, ARActivity.class));
		}
	}

	@Override
	protected String getFlurryAPIKey() {
		return getResources().getString(R.string.flurry_api_key);
	}

}
