/*
 * Builds a dialog holding a swipeable pager of location pages with a linked tab strip, plus an OK
 * button that closes it. LocationPagerAdapter supplies the pages, and a TabLayoutMediator creates
 * one tab per page and labels it by position.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.adapters.LocationPagerAdapter;

public class SecurityLocationFragment extends DialogFragment {

    public static SecurityLocationFragment newInstance() {
        return new SecurityLocationFragment();
    }

    /**
     * onCreateDialog method
     * @param savedInstanceState savedInstanceState.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = null;
        MaterialAlertDialogBuilder builder =
                new MaterialAlertDialogBuilder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is inflated with a null parent because the dialog becomes its parent through
        // setView.
        View view= inflater.inflate(R.layout.fragment_security_location, null);
        // init view pager
        ViewPager2 viewPager = view.findViewById(R.id.pager);
        // init adapter
        LocationPagerAdapter adapter = new LocationPagerAdapter(this);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // Positions 0, 1 and 2 are labelled GPS, WIFI and BLUETOOTH; any further position the
        // adapter reports gets a tab without a label.
        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            if (position == 0) {
                tab.setText("GPS");
            }else if (position == 1) {
                tab.setText("WIFI");
            }else if (position == 2) {
                tab.setText("BLUETOOTH");
            }
        });
        // attach must come after setAdapter, because the mediator builds the tabs from the
        // adapter's pages.
        mediator.attach();
        builder.setView(view);
        // dismissAllowingStateLoss closes the dialog even if the host has already saved its state.
        builder.setPositiveButton(R.string.ok, (dialog1, id) -> SecurityLocationFragment.this.dismissAllowingStateLoss());

        // Create the AlertDialog object and return it
        dialog = builder.create();
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
