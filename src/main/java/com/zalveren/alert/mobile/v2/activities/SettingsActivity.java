package com.zalveren.alert.mobile.v2.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.zalveren.alert.mobile.v2.R;

/**
 * Base of the Pref*Activity screens: a PreferenceActivity (so addPreferencesFromResource and
 * findPreference work as they are) whose AppCompat delegate puts R.layout.activity_settings' toolbar
 * up as the action bar, titled getTitleResource(), with a back arrow as home.
 */
public abstract class SettingsActivity extends PreferenceActivity {

	private AppCompatDelegate _delegate;

	protected abstract int getTitleResource();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		getDelegate().setContentView(R.layout.activity_settings);
		getDelegate().setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getDelegate().getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_action_arrow_left);
		}
		setTitle(getTitleResource());
	}

	/**
	 * The toolbar's back arrow goes back like the back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		getDelegate().onStart();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	private AppCompatDelegate getDelegate() {
		if (_delegate == null) _delegate = AppCompatDelegate.create(this, null);
		return _delegate;
	}
}
