/*
 * Packs a register-or-unregister flag and the sender's package name into a GET_LOCATION_UPDATES
 * broadcast intent, and reads both back from the intent's extras on the receiving side.
 */
package com.ralvenex.myco.location;

import android.content.Intent;
import android.os.Bundle;

/**
 * Represents a request for location updates.
 * The Location Provider constructs this request when
 * LocationSubscriptionManager registers or unregisters.
 */
class GetLocationUpdatesRequest {
	static final String ACTION_GET_LOCATION_UPDATES = 
		"com.ralvenex.myco.location.action.GET_LOCATION_UPDATES";
	
	private static final String EXTRA_SHOULD_REGISTER =
			"com.ralvenex.myco.location.extras.SHOULD_REGISTER";
	
	private static final String EXTRA_PACKAGE_NAME = 
			"com.ralvenex.myco.location.extras.PACKAGE_NAME";
	
	private boolean mShouldRegister;
	
	private String mPackageName;
	
	GetLocationUpdatesRequest(Bundle params) { 
		// A bundle without the flag counts as a register request, and a missing package name reads
		// as an empty string.
		mShouldRegister = params.getBoolean(EXTRA_SHOULD_REGISTER, true);
		mPackageName = params.getString(EXTRA_PACKAGE_NAME, "");
	}
	
	boolean getShouldRegister() {
		return mShouldRegister;
	}
	
	String getPackageName() {
		return mPackageName;
	}
	
	/**
	 * LocationSubscriptionManager sends true when its first listener registers and false when the
	 * last one leaves.
	 */
	static Intent createIntent(boolean shouldReg, String packageName) {
		Intent intent = new Intent(ACTION_GET_LOCATION_UPDATES);
		Bundle  b  = new Bundle();
		b.putBoolean(EXTRA_SHOULD_REGISTER, shouldReg);
		b.putString(EXTRA_PACKAGE_NAME, packageName);
		
		intent.putExtras(b);
		
		return intent;
	}
}
