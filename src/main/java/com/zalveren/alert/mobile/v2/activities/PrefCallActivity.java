package com.zalveren.alert.mobile.v2.activities;

import android.os.Bundle;

import com.zalveren.alert.mobile.v2.R;

/**
 * Call settings: call dialog, auto-acks and their sounds, alarms acked with the call.
 */
public class PrefCallActivity extends SettingsActivity {

	@Override
	protected int getTitleResource() {
		return R.string.pref_cat_call;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.call);
	}
}
