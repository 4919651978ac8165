package com.zalveren.alert.mobile.v2.activities;

import android.os.Bundle;

import com.zalveren.alert.mobile.v2.R;

/**
 * Notification settings: Android notifications, Pushy, screen wake-up.
 */
public class PrefNotificationActivity extends SettingsActivity {

	@Override
	protected int getTitleResource() {
		return R.string.pref_cat_notification;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.notification);
	}
}
