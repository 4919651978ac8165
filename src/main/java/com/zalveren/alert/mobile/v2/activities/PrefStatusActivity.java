/*
 * Builds the status settings page, where a checkbox decides whether the status changes on exit and
 * enables or disables the list of statuses to use. The list entries come from the user statuses of
 * the first site returned by SiteManager, shown by name and stored by numeric id. Leaving by back
 * or by home returns RESULT_OK.
 */
package com.zalveren.alert.mobile.v2.activities;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;

import com.zalveren.alert.mobile.sdk.entities.UserStatus;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datas.UserStatusRepository;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrefStatusActivity extends SettingsActivity {

	private static final Logger Log = LogManager.getLogger(PrefStatusActivity.class);
	/**
	 * Kept as fields so the checkbox listener can reach both preferences.
	 */
	private ListPreference _lstStatus;
	private CheckBoxPreference _chkStatusOnExit;

	@Override
	protected int getTitleResource() {
		return R.string.pref_cat_status;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.status);
		_chkStatusOnExit = (CheckBoxPreference)findPreference(getResources().getString(R.string.pref_status_change_on_exit));
		_lstStatus = (ListPreference)findPreference(getResources().getString(R.string.pref_status_on_exit));
		_chkStatusOnExit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The listener runs after the toggle, so the list follows the checkbox's new
				// state.
				_lstStatus.setEnabled(_chkStatusOnExit.isChecked());
				return true;
			}
		});
		// Sets the initial state from the saved checkbox value, since the listener only runs on
		// clicks.
		_lstStatus.setEnabled(_chkStatusOnExit.isChecked());
		// Set entries
		List<Site> sites = SiteManager.getInstance().getSiteList();
		// With no site or no statuses the entries defined in the XML are kept.
		if (sites != null && sites.size() > 0) {
			List<UserStatus> statusList = null;
			// Only the first site's statuses are offered, even when several sites exist.
			Site site = sites.get(0);
			if (site != null)
				statusList = UserStatusRepository.getInstance().getUserStatusListBySite(site.getId());
			if (statusList != null && statusList.size() > 0) {
				int index = 0;
				CharSequence[] entries = new CharSequence[statusList.size()];
				CharSequence[] entryValues = new CharSequence[statusList.size()];
				for (UserStatus status : statusList) {
					entries[index] = status.getName();
					// Names and ids share the same index, so entry i maps to its own id; for
					// example, a status with id 7 is stored as the string "7".
					entryValues[index++] = String.format("%d", status.getId());
				}
				_lstStatus.setEntries(entries);
				_lstStatus.setEntryValues(entryValues);
			}
		}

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
}
