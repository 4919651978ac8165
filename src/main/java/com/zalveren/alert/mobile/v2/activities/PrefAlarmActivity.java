package com.zalveren.alert.mobile.v2.activities;

import android.os.Bundle;

import com.zalveren.alert.mobile.v2.R;

/**
 * Alarm settings: list options, confirmations, and per priority level the threshold, sound, loop, vibration and colour.
 */
public class PrefAlarmActivity extends SettingsActivity {

	@Override
	protected int getTitleResource() {
		return R.string.pref_cat_alarm;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.alarm);
	}
}
