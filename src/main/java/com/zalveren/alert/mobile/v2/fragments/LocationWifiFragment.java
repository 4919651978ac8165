/*
 * Lists visible Wi-Fi scan results and refreshes them about once a second while the fragment is
 * resumed. onCreateView puts a WifiListAdapter over an empty list. onResume starts a Timer whose
 * task, while an activity is attached, moves updateLocation onto the UI thread, and onPause
 * cancels the Timer. Each refresh clears the adapter and copies in the ScanResults from
 * AppSecurityManager in the order they are returned.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.adapters.WifiListAdapter;
import com.zalveren.alert.mobile.v2.managers.AppSecurityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocationWifiFragment extends BaseFragment {

    private final Logger Log = LogManager.getLogger(LocationWifiFragment.class);

    private ArrayAdapter<ScanResult> _listAdapter;

    private Timer _autoUpdate;

    public LocationWifiFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_location_wifi, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        _listAdapter = new WifiListAdapter(getActivity(), new ArrayList<ScanResult>());
        listView.setAdapter(_listAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        _autoUpdate = new Timer();
        _autoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                // Skips the tick when the fragment has no activity, because a task can still fire
                // around detach.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            updateLocation();
                        }
                    });
                }
            }
        }, 0, 1000); // updates each 1 secs
    }

    @Override
    public void onPause() {
        if (_autoUpdate != null)
            _autoUpdate.cancel();
        super.onPause();
    }

    private void updateLocation() {
        try {
            // Cleared first, so a null list from the manager leaves the list empty. Unlike the
            // Bluetooth list, the results are not sorted, and the notify call runs even when the
            // list is null.
            _listAdapter.clear();

            List<ScanResult> list = AppSecurityManager.getInstance().getWifiBeacons();
            if (list != null) {
                for (ScanResult beacon : list) {
                    _listAdapter.add(beacon);
                }
            }
            _listAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Log.error(ex);
        }
    }
}
