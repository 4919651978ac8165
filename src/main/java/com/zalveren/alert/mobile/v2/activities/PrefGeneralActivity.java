package com.zalveren.alert.mobile.v2.activities;

import android.os.Bundle;

import com.zalveren.alert.mobile.v2.R;

/**
 * General settings: numeric password, site connection lost alarm, proxy, Wi-Fi listening port, VPN.
 */
public class PrefGeneralActivity extends SettingsActivity {

	@Override
	protected int getTitleResource() {
		return R.string.pref_cat_general;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.general);
	}
}
