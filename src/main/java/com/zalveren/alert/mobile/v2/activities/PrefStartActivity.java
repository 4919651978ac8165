/*
 * Builds the start-screen settings page. It loads the start XML, then fills the start-screen list
 * with the label of each tab whose restriction flag is on in the default shared preferences, and
 * keeps the list summary in step with the chosen tab. Checking the watchdog box writes a further
 * flag into the same shared preferences. Leaving by back or by the home button returns RESULT_OK
 * to the caller.
 */
package com.zalveren.alert.mobile.v2.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.zalveren.alert.mobile.v2.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrefStartActivity extends SettingsActivity
		implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	private static final Logger Log = LogManager.getLogger(PrefStartActivity.class);

	@Override
	protected int getTitleResource() {
		return R.string.pref_cat_start;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.start);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Labels are added in a fixed tab order, and each flag has its own default when unset:
		// alarms, supervisors, status and security default to true, messages and history to false,
		// so with no flags stored four tabs are offered.
		List<CharSequence> labels = new ArrayList<>();
		if (Boolean.valueOf(preferences.getBoolean(getResources().getString(R.string.restrictions_alarms_key), true)))
			labels.add(getResources().getString(R.string.tab_alarms));
		if (Boolean.valueOf(preferences.getBoolean(getResources().getString(R.string.restrictions_messages_key), false)))
			labels.add(getResources().getString(R.string.tab_messages));
		if (Boolean.valueOf(preferences.getBoolean(getResources().getString(R.string.restrictions_history_key), false)))
			labels.add(getResources().getString(R.string.tab_history));
		if (Boolean.valueOf(preferences.getBoolean(getResources().getString(R.string.restrictions_supervisors_key), true)))
			labels.add(getResources().getString(R.string.tab_supervisors));
		if (Boolean.valueOf(preferences.getBoolean(getResources().getString(R.string.restrictions_status_key), true)))
			labels.add(getResources().getString(R.string.tab_status));
		if (Boolean.valueOf(preferences.getBoolean(getResources().getString(R.string.restrictions_security_key), true)))
			labels.add(getResources().getString(R.string.tab_security));
		// The list is only set up when its key is found in the loaded XML.
		ListPreference pref = (ListPreference)findPreference(getResources().getString(R.string.start_screen));
		if (pref != null) {
			// With no tab allowed the list is disabled but still receives empty entries.
			pref.setEnabled(!labels.isEmpty());
			pref.setEntries(labels.toArray(new CharSequence[labels.size()]));
			// Entry values are the same labels as the entries, so the stored start-screen value is
			// the displayed tab name itself.
			pref.setEntryValues(labels.toArray(new CharSequence[labels.size()]));
			// getEntry looks the stored value up among the new values; if the saved tab is no
			// longer offered it returns null and the summary from the XML stays.
			if (pref.getEntry() != null) {
				String summary = pref.getEntry().toString();
				if (summary != null &&  !summary.equals(""))
					pref.setSummary(summary);
			}
			// Returning true lets the value be saved; the raw value can serve as summary because
			// values and labels are identical.
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue != null)
						preference.setSummary(newValue.toString());
					return true;
				}
			});
		}
		// Unlike the list, this lookup has no null check, so the key must exist in the start XML.
		CheckBoxPreference watchDog = (CheckBoxPreference)findPreference(getResources().getString(R.string.start_watchdog));
		watchDog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The click listener runs after the checkbox has toggled, so isChecked gives the
				// new state; only turning the watchdog on sets the default-parameter flag, and
				// unchecking leaves it as it was.
				if (preference instanceof CheckBoxPreference && ((CheckBoxPreference)preference).isChecked()){
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean(getResources().getString(R.string.pref_secu_watch_use_default_param), true);
					editor.apply();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button goes through onBackPressed so RESULT_OK is set in one place.
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		else {
			Log.warn("Item unknown");
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return false;
	}
}
