/*
 * Supplies the three location pages of a ViewPager2, one fragment per position.
 */
package com.zalveren.alert.mobile.v2.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.zalveren.alert.mobile.v2.fragments.BaseFragment;
import com.zalveren.alert.mobile.v2.fragments.LocationBluetoothFragment;
import com.zalveren.alert.mobile.v2.fragments.LocationGpsFragment;
import com.zalveren.alert.mobile.v2.fragments.LocationWifiFragment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocationPagerAdapter extends FragmentStateAdapter {
    private static final Logger Log = LogManager.getLogger(LocationPagerAdapter.class);

    public LocationPagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @Override
    public int getItemCount() {
        // The count must match the cases in createFragment below.
        return 3;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        BaseFragment fragment = null;

        // Page order is GPS at 0, Wi-Fi at 1 and Bluetooth at 2.
        switch (position) {
            case 0:
                fragment = new LocationGpsFragment();
                break;
            case 1:
                fragment = new LocationWifiFragment();
                break;
            case 2:
                fragment = new LocationBluetoothFragment();
                break;
            default:
                Log.warn("Item unknown");
                break;
        }

        return fragment;
    }
}
