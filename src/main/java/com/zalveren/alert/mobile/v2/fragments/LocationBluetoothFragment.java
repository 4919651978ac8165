/*
 * Shows nearby Bluetooth beacons in a list that refreshes about once a second while the fragment
 * is resumed. onCreateView puts a BluetoothListAdapter over an empty list, and onResume starts a
 * Timer whose background task hands updateLocation to the UI thread. onPause cancels that Timer.
 * Each refresh rebuilds the list from the beacons that the AppSecurityManager singleton currently
 * reports, sorted with BeaconComparator.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.adapters.BluetoothListAdapter;
import com.zalveren.alert.mobile.v2.comparators.BeaconComparator;
import com.zalveren.alert.mobile.v2.managers.AppSecurityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocationBluetoothFragment extends BaseFragment {

    private final Logger Log = LogManager.getLogger(LocationBluetoothFragment.class);

    /**
     * Created in onCreateView and then refilled on every tick by updateLocation, so the view must
     * exist before the timer starts, as the onCreateView-then-onResume order ensures.
     */
    private ArrayAdapter<Beacon> _listAdapter;

    /**
     * onResume creates a new Timer each time and onPause cancels it, so no refreshes run while the
     * fragment is paused.
     */
    private Timer _autoUpdate;

    public LocationBluetoothFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_location_bluetooth, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        _listAdapter = new BluetoothListAdapter(getActivity(), new ArrayList<Beacon>());
        listView.setAdapter(_listAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        _autoUpdate = new Timer();
        // A delay of 0 and a period of 1000 ms give one refresh as soon as the fragment resumes,
        // then about one each second.
        _autoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // TimerTask runs on the Timer's own thread, so the adapter work is moved to
                    // the UI thread. A null getActivity() after detach throws here, and the catch
                    // logs it so the exception does not end the Timer thread.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            updateLocation();
                        }
                    });
                } catch (Exception e) {
                    Log.error(e);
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
            // Cleared before the fetch, so a null list from the manager leaves the screen empty
            // instead of showing the previous scan.
            _listAdapter.clear();

            List<Beacon> list = AppSecurityManager.getInstance().getBluetoothBeacons();
            if (list != null) {
                // Sorted in place before the rows are added, so the rows appear in
                // BeaconComparator order.
                Collections.sort(list, new BeaconComparator());

                for (Beacon beacon : list) {
                    _listAdapter.add(beacon);
                }
                _listAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
    }
}
