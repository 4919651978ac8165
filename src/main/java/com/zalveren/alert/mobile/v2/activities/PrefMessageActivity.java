package com.zalveren.alert.mobile.v2.activities;

import android.os.Bundle;

import com.zalveren.alert.mobile.v2.R;

/**
 * Message settings: how many messages are kept and their sound.
 */
public class PrefMessageActivity extends SettingsActivity {

	@Override
	protected int getTitleResource() {
		return R.string.pref_cat_message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.message);
	}
}
