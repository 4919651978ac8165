/*
 * Inflates the about layout, sets the activity title, and fills the name and version text views,
 * reading the version name from the package manager for the application's own package.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalveren.alert.mobile.v2.R;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Page opened from the navigation drawer's About button: the application name and its version.
 */
public class AboutFragment extends BaseFragment {

    private static final Logger Log = LogManager.getLogger(AboutFragment.class);

    public AboutFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        getActivity().setTitle(R.string.about);

        ((TextView) view.findViewById(R.id.txt_app_name)).setText(R.string.app_name);

        // A missing package info leaves the version line empty.
        try {
            // Flags 0 asks for no extra package details; versionName is the manifest's version
            // name, passed as the argument of the about_version format string.
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            ((TextView) view.findViewById(R.id.txt_version)).setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException ex) {
            // The error is only logged, so the page still opens with the application name shown.
            Log.error(ex);
        }

        return view;
    }
}
