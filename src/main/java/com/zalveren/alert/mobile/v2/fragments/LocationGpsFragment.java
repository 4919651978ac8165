/*
 * Shows the latest GPS fix as latitude, longitude, altitude and accuracy, refreshed about once a
 * second while the fragment is resumed. onCreateView binds the four text fields. onResume starts a
 * Timer whose task, while the fragment still has an activity, moves updateLocation onto the UI
 * thread. onPause cancels that Timer. updateLocation reads the Location from the
 * AppSecurityManager singleton and writes its values into the fields.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.managers.AppSecurityManager;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocationGpsFragment extends BaseFragment {

    private final Logger Log = LogManager.getLogger(LocationGpsFragment.class);

    private TextView _txtLatitude;
    private TextView _txtLongitude;
    private TextView _txtAltitude;
    private TextView _txtAccuracy;

    /**
     * A new Timer is created on each resume and cancelled on pause, so ticks stop while the
     * fragment is not in the foreground.
     */
    private Timer _autoUpdate;

    public LocationGpsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_location_gps, container, false);

        _txtLatitude = (TextView) rootView.findViewById(R.id.txtLatitude);
        _txtLongitude = (TextView) rootView.findViewById(R.id.txtLongitude);
        _txtAltitude = (TextView) rootView.findViewById(R.id.txtAltitude);
        _txtAccuracy = (TextView) rootView.findViewById(R.id.txtAccuracy);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        _autoUpdate = new Timer();
        _autoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                // A tick can fire after the fragment has lost its activity, and the null check
                // skips that tick instead of throwing on the Timer thread.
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
            Location location = AppSecurityManager.getInstance().getGPS();
            // When there is no fix yet, the fields are left as they are rather than cleared.
            if (location != null) {
                _txtLatitude.setText(String.valueOf(location.getLatitude()));
                _txtLongitude.setText(String.valueOf(location.getLongitude()));
                // Two decimals with a metre suffix, so an altitude of 12.345 shows as "12.35 m".
                // String.format uses the default locale, so the decimal separator can be a comma.
                _txtAltitude.setText(String.format("%.2f m", location.getAltitude()));
                _txtAccuracy.setText(String.format("%.2f m", location.getAccuracy()));
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
    }
}
