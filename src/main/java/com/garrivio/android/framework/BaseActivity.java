/*
 * Sets up the state that subclass activities share and provides small helpers for them. onCreate
 * fills the protected fields, creates the app's external storage directory, builds the Preferences
 * store and keeps the screen on. Flurry analytics runs only when the subclass returns a non-null
 * key from getFlurryAPIKey: the session opens in onStart and closes in onStop, and events are
 * logged in between. The other helpers check connectivity, dim a view while it is pressed, and
 * show a blocking error dialog that closes the activity.
 */
package com.garrivio.android.framework;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.util.HashMap;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {
	protected Context mContext;
	protected String mTAG;
	
	protected File mExternalStorage;
	protected DisplayMetrics mDisplayMetrics;
	protected LayoutInflater mLayoutInflater;
	
	public Preferences mPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mTAG = this.getClass().getSimpleName();
		
		// The directory is named after the package. If it is missing and mkdirs fails, onCreate
		// throws, so the activity cannot start.
		mExternalStorage = new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName());
		if (!mExternalStorage.exists()) {
			if (!mExternalStorage.mkdirs()) {
				throw new NullPointerException("Unable to access external storage.");
			}
		}
		
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		
		mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// Preferences opens the shared-preferences file named after the package, so every subclass
		// reads and writes the same store.
		mPreferences = new Preferences(mContext);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Returning null turns off every Flurry call in this class. The key is read again on each call
	 * and is not cached.
	 */
	protected abstract String getFlurryAPIKey();
	
	protected boolean isConnectivity() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    
	    // getActiveNetworkInfo returns null when there is no default network, so that case yields
	    // false.
	    return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
	}
	
	@SuppressLint("NewApi")
	protected void handleViewAlphaTouchEvent(MotionEvent event, final View view) {
		// DOWN sets alpha to 0.5. MOVE leaves it unchanged. UP and any other action, such as
		// CANCEL, restore it to 1. Below Honeycomb, View.setAlpha does not exist, so ViewHelper is
		// used instead.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				view.setAlpha(0.5f);
			}
			else {
				ViewHelper.setAlpha(view, 0.5f);
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// keep the current alpha while moving
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				view.setAlpha(1.0f);
			}
			else {
				ViewHelper.setAlpha(view, 1f);
			}
		}
		else {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				view.setAlpha(1.0f);
			}
			else {
				ViewHelper.setAlpha(view, 1f);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The key check here and in onStop must give the same answer, so that every start of a
		// session is paired with an end.
		if (getFlurryAPIKey() != null) FlurryAgent.onStartSession(mContext, getFlurryAPIKey());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (getFlurryAPIKey() != null) FlurryAgent.onEndSession(mContext);
	}
	
	protected void logFlurryEvent(String string) {
		if (getFlurryAPIKey() != null) FlurryAgent.logEvent(string);
	}
	
	protected void logFlurryEventWithParameters(String string, HashMap<String, String> map) {
		if (getFlurryAPIKey() != null) FlurryAgent.logEvent(string, map);
	}
	
	protected void doShowErrorDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		// With cancel turned off, CLOSE is the only way to dismiss the dialog, and it finishes the
		// activity.
		builder.setNeutralButton("CLOSE", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		
		AlertDialog dialog = builder.create();
		
		dialog.show();
	}
}
