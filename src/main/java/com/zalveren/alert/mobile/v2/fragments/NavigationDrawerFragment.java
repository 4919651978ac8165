/*
 * Builds the side navigation menu from a layout of radio buttons and turns each checked button
 * into a new content fragment, which it hands to the host activity through MasterDetailCallbacks.
 * onAttach stores the host as the callback target. onCreateView looks up the buttons and section
 * views and registers this class as their checked-change listener. onActivityCreated checks one
 * button to choose the first page, and onResume shows or hides entries from flags in the default
 * shared preferences. Because checking a button fires onCheckedChanged, the start-page choice
 * depends on the listeners set earlier in onCreateView.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.interfaces.MasterDetailCallbacks;
import com.zalveren.alert.mobile.v2.services.AlertMobileService;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link Fragment} displaying the app's navigation menu.
 */
public class NavigationDrawerFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Fragment logger
     */
    private final Logger Log = LogManager.getLogger(NavigationDrawerFragment.class);

    /**
     * Callback interface that all activities using this fragment should implement to deal with
     * events.
     */
    private MasterDetailCallbacks mCallbacks;

    /**
     * List of pieces of app functionalities to quickly go to main page of a feature.
     * 
     * Alarm page
     */
    private RadioButton _btnAlarm;

    /**
     * Messages page
     */
    private RadioButton _btnMessage;

    /**
     * Alarms history page
     */
    private RadioButton _btnHistory;

    /**
     * Supervision page
     */
    private RadioButton _btnSupervision;

    /**
     * Status page
     */
    private RadioButton _btnStatus;

    /**
     * Cyber-security page
     */
    private RadioButton _btnSecurity;

    /**
     * Preferences page
     */
    private RadioButton _btnPreferences;

    /**
     * Quit app button
     */
    private RadioButton _btnQuit;

    /**
     * Text views to display section names
     * 
     * Alarm section title
     */
    private TextView _txtFeatures;

    /**
     * Info section title
     */
    private TextView _txtOperator;

    /**
     * Views to draw bar between each section
     * 
     * Alarm to messages bar
     */
    private View _sepMessage;

    /**
     * Messages to history bar
     */
    private View _sepHistory;

    /**
     * Stores the host activity as the receiver of showFragment requests. A host that does not
     * implement MasterDetailCallbacks makes attachment fail with a ClassCastException carrying
     * this class's own message, so the fragment never runs with a host of the wrong type.
     */
    @Override
    public void onAttach(final Activity activity) {

        super.onAttach(activity);
        try {
            // The host activity must implement the callbacks
            mCallbacks = (MasterDetailCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    /**
     * Inflates the drawer layout without attaching it to the container, since the framework adds
     * the returned view itself. It then caches the views that onActivityCreated and onResume
     * change later. Those methods use these fields without null checks, so every field they touch
     * must be assigned here first.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle
            savedInstanceState) {

        // Defines inflated view with associated layout file
        final View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // Gets the text views
        _txtFeatures = v.findViewById(R.id.txtFeatures);
        // The two section headings are cached so that onResume can hide each one when none of the
        // entries under it are shown.
        _txtOperator = v.findViewById(R.id.txtOperator);

        // Initializes all buttons, along with click listeners
        _btnAlarm = v.findViewById(R.id.btnAlarm);
        // Every page button shares this fragment as its listener, so the single onCheckedChanged
        // method maps button ids to pages.
        _btnAlarm.setOnCheckedChangeListener(this);

        // Alarm messages view
        _sepMessage = v.findViewById(R.id.sepAlarmMsg);
        // The separator is cached next to its button so that onResume shows or hides the bar
        // together with the messages entry.
        _btnMessage = v.findViewById(R.id.btnMessage);
        _btnMessage.setOnCheckedChangeListener(this);

        // Alarm history view
        _sepHistory = v.findViewById(R.id.sepAlarmHisto);
        // The history bar and button are paired the same way, so both are shown or hidden
        // together.
        _btnHistory = v.findViewById(R.id.btnHistory);
        _btnHistory.setOnCheckedChangeListener(this);

        // Supervision view
        _btnSupervision = v.findViewById(R.id.btnSupervision);
        _btnSupervision.setOnCheckedChangeListener(this);

        // Operator status view
        _btnStatus = v.findViewById(R.id.btnStatus);
        _btnStatus.setOnCheckedChangeListener(this);

        // Security view
        _btnSecurity = v.findViewById(R.id.btnSecurity);
        _btnSecurity.setOnCheckedChangeListener(this);

        // Preferences view
        _btnPreferences = v.findViewById(R.id.btnPreference);
        _btnPreferences.setOnCheckedChangeListener(this);

        // About view
        ((RadioButton) v.findViewById(R.id.btnAbout)).setOnCheckedChangeListener(this);
        ((RadioButton) v.findViewById(R.id.btnPatrol)).setOnCheckedChangeListener(this);

        // Dialog quit button
        _btnQuit = v.findViewById(R.id.btnQuit);
        // The About and Patrol buttons above keep no field, so onActivityCreated and onResume
        // never select or hide them; they only reach onCheckedChanged. The quit button uses a
        // click listener instead, so it never opens a page and its id never reaches
        // onCheckedChanged.
        _btnQuit.setOnClickListener(v1 -> {
            final MaterialAlertDialogBuilder dlgBuilder;

            dlgBuilder = new MaterialAlertDialogBuilder(getActivity());
            // Quitting needs a confirmation; the negative button has an empty handler, so it does
            // nothing beyond the dialog's usual dismissal.
            dlgBuilder.setTitle(R.string.quit)
                    .setMessage(R.string.really_quit)

                    // Positive button
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        // On confirmation, the service is stopped first, and only when it reports
                        // running; then the host activity is finished.
                        Log.info("User quit AlertMobile");
                        if(AlertMobileService.isRunning()){
                            AlertMobileService.stop(getActivity().getApplicationContext(), true);
                        }
                        getActivity().finish();
                    })

                    // Negative button
                    .setNegativeButton(R.string.no, (dialog, which) -> {

                    })
                    .show();
        });

        return v;
    } // End of onCreateView() method

    /**
     * Chooses the first page by checking one button. The check fires onCheckedChanged, which
     * builds the page fragment and sends it to the host. This runs after onCreateView, so the
     * button fields and their listeners are already in place.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The Boolean locals take results of getBoolean, which returns a primitive, so they are
        // never null and the negations below cannot fail on unboxing.
        final SharedPreferences preferences;
        final Boolean alarmsEnabled;
        final Boolean messagesEnabled;
        final Boolean historyEnabled;
        final Boolean supervisorsEnabled;
        final Boolean statusEnabled;
        final Boolean securityEnabled;
        final String startScreen;

        // The same keys and defaults are read as in onResume, so the page chosen here belongs to a
        // button that onResume leaves visible. The preferences button is never hidden, which makes
        // it a usable last resort.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Checks if Alarms are disabled by restrictions
        alarmsEnabled = preferences.getBoolean(getResources()
                .getString(R.string.restrictions_alarms_key), true);

        // Checks if messages are disabled by restrictions
        messagesEnabled = preferences.getBoolean(getResources()
                .getString(R.string.restrictions_messages_key), false);

        // Checks if history is disabled by restrictions
        historyEnabled = preferences.getBoolean(getResources()
                .getString(R.string.restrictions_history_key), false);

        // Checks if supervisors are disabled by restrictions
        supervisorsEnabled = preferences.getBoolean(getResources()
                .getString(R.string.restrictions_supervisors_key), true);

        // Checks if operator status is disabled by restrictions
        statusEnabled = preferences.getBoolean(getResources()
                .getString(R.string.restrictions_status_key), true);

        // Checks if cyber-security is disabled by restrictions
        securityEnabled = preferences.getBoolean(getResources()
                .getString(R.string.restrictions_security_key), true);

        // Defines default select item fragment
        startScreen = preferences.getString(getResources().getString(R.string.start_screen), "");

        // A single false flag is enough to take this branch. Messages and history default to
        // false, so with no stored flags this branch runs. For example, with no start screen
        // stored, the list holds alarms, supervisors, status and security; the start screen is not
        // among them, and the alarm button is checked.
        if (!alarmsEnabled || !messagesEnabled || !supervisorsEnabled || !historyEnabled
                || !statusEnabled || !securityEnabled) {
            final List<String> enabledFragments;

            // Collects the titles of the enabled pages from the same string resources the
            // start-screen preference is compared against, so contains tells whether the stored
            // start page is still allowed.
            enabledFragments = new ArrayList<>();
            if(alarmsEnabled){
                enabledFragments.add(getResources().getString(R.string.tab_alarms));
            }
            if(messagesEnabled){
                enabledFragments.add(getResources().getString(R.string.tab_messages));
            }
            if(historyEnabled){
                enabledFragments.add(getResources().getString(R.string.tab_history));
            }
            if(supervisorsEnabled){
                enabledFragments.add(getResources().getString(R.string.tab_supervisors));
            }
            if(statusEnabled){
                enabledFragments.add(getResources().getString(R.string.tab_status));
            }
            if(securityEnabled){
                enabledFragments.add(getResources().getString(R.string.tab_security));
            }

            // Enables selection of the fragment to load
            if (enabledFragments.contains(startScreen)) {
                // Reached only when the stored start page is one of the enabled titles, so the
                // matching button is one that onResume shows.
                final String alarmTitle;
                final String historyTitle;
                final String messagesTitle;
                final String supervisionTitle;
                final String statusTitle;
                final String securityTitle;

                // Gets fragments name
                alarmTitle = getResources().getString(R.string.tab_alarms);
                messagesTitle = getResources().getString(R.string.tab_messages);
                historyTitle = getResources().getString(R.string.tab_history);
                supervisionTitle = getResources().getString(R.string.tab_supervisors);
                statusTitle = getResources().getString(R.string.tab_status);
                securityTitle = getResources().getString(R.string.tab_security);

                if (startScreen.equals(alarmTitle)) {
                    _btnAlarm.setChecked(true);
                } else if (startScreen.equals(supervisionTitle)) {
                    _btnSupervision.setChecked(true);
                } else if (startScreen.equals(messagesTitle)) {
                    _btnMessage.setChecked(true);
                } else if (startScreen.equals(historyTitle)) {
                    _btnHistory.setChecked(true);
                } else if (startScreen.equals(statusTitle)) {
                    _btnStatus.setChecked(true);
                } else if (startScreen.equals(securityTitle)) {
                    _btnSecurity.setChecked(true);
                } else {
                    _btnPreferences.setChecked(true);
                }
            } else {
                // Selects first available option
                if(alarmsEnabled){
                    // The fallback order is alarms, supervision, messages, history, status,
                    // security, which differs from the order the list was built in. When every
                    // feature flag is false, preferences is checked.
                    _btnAlarm.setChecked(true);
                } else if(supervisorsEnabled){
                    _btnSupervision.setChecked(true);
                } else if(messagesEnabled){
                    _btnMessage.setChecked(true);
                } else if(historyEnabled){
                    _btnHistory.setChecked(true);
                } else if(statusEnabled){
                    _btnStatus.setChecked(true);
                } else if(securityEnabled){
                    _btnSecurity.setChecked(true);
                } else {
                    _btnPreferences.setChecked(true);
                }
            }
        } else {
            // Enables selection of the fragment to load
            if(startScreen.equals("") || startScreen.equals(getResources().getString(R.string.tab_alarms))) {
                // In this branch all six flags are true, so any stored title can be honoured. An
                // empty start screen, the default when none is stored, selects alarms, and an
                // unrecognised title selects preferences.
                _btnAlarm.setChecked(true);
            } else if (startScreen.equals(getResources().getString(R.string.tab_supervisors))) {
                _btnSupervision.setChecked(true);
            } else if (startScreen.equals(getResources().getString(R.string.tab_messages))) {
                _btnMessage.setChecked(true);
            } else if (startScreen.equals(getResources().getString(R.string.tab_history))) {
                _btnHistory.setChecked(true);
            } else if (startScreen.equals(getResources().getString(R.string.tab_status))) {
                _btnStatus.setChecked(true);
            } else if (startScreen.equals(getResources().getString(R.string.tab_security))) {
                _btnSecurity.setChecked(true);
            } else {
                _btnPreferences.setChecked(true);
            }
        }
    } // End of onActivityCreated() method

    /**
     * Recomputes menu visibility on every resume, so flag changes made while another screen was
     * shown take effect when the user returns. It does not change which button is checked.
     */
    @Override
    public void onResume() {

        super.onResume();
        // These values are passed to View.setVisibility, where 0 is View.VISIBLE and 8 is
        // View.GONE, so hidden entries take no space in the drawer.
        final int showLayout = 0;
        final int hideLayout = 8;
        final SharedPreferences preferences;
        final Boolean alarmsDisabled;
        final Boolean messagesDisabled;
        final Boolean historyDisabled;
        final Boolean supervisionDisabled;
        final Boolean statusDisabled;
        final Boolean securityDisabled;
        final Boolean quitDisabled;

        // Each flag uses the same key and default as in onActivityCreated. A true value shows the
        // entry and false hides it, whatever the local names suggest.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Checks if Alarms are disabled by restrictions
        alarmsDisabled = preferences.getBoolean(getResources()
                .getString(R.string.restrictions_alarms_key), true);

        // Checks if messages are disabled by restrictions
        messagesDisabled = preferences.getBoolean(getResources()
                .getString(R.string.restrictions_messages_key), false);

        // Checks if history is disabled by restrictions
        historyDisabled = preferences.getBoolean(getResources()
                .getString(R.string.restrictions_history_key), false);

        // Checks if supervisors are disabled by restrictions
        supervisionDisabled = preferences.getBoolean(getResources()
                .getString(R.string.restrictions_supervisors_key), true);

        // Checks if operator status is disabled by restrictions
        statusDisabled = preferences.getBoolean(getResources()
                .getString(R.string.restrictions_status_key), true);

        // Checks if cyber-security is disabled by restrictions
        securityDisabled = preferences.getBoolean(getResources()
                .getString(R.string.restrictions_security_key), true);

        // Checks if quit action is disabled by restrictions
        quitDisabled = preferences.getBoolean(getResources()
                .getString(R.string.restrictions_quit_key), true);

        // Hides or shows layout depending on activation flag
        if(alarmsDisabled || supervisionDisabled) {
            // The features heading stays visible while alarms or supervision is shown, so it is
            // hidden only when both of its entries are hidden.
            _txtFeatures.setVisibility(showLayout);
        } else {
            _txtFeatures.setVisibility(hideLayout);
        }

        if(alarmsDisabled) {
            _btnAlarm.setVisibility(showLayout);
        }  else {
            _btnAlarm.setVisibility(hideLayout);
        }

        if(messagesDisabled) {
            _sepMessage.setVisibility(showLayout);
            _btnMessage.setVisibility(showLayout);
        } else {
            _sepMessage.setVisibility(hideLayout);
            _btnMessage.setVisibility(hideLayout);
        }

        if(historyDisabled) {
            _sepHistory.setVisibility(showLayout);
            _btnHistory.setVisibility(showLayout);
        }  else {
            _sepHistory.setVisibility(hideLayout);
            _btnHistory.setVisibility(hideLayout);
        }

        if(supervisionDisabled) {
            _btnSupervision.setVisibility(showLayout);
        }  else {
            _btnSupervision.setVisibility(hideLayout);
        }


        // The operator heading follows the same rule over the status and security entries.
        if(statusDisabled || securityDisabled) {
            _txtOperator.setVisibility(showLayout);
        } else {
            _txtOperator.setVisibility(hideLayout);
        }

        if(statusDisabled) {
            _btnStatus.setVisibility(showLayout);
        }  else {
            _btnStatus.setVisibility(hideLayout);
        }

        if(securityDisabled) {
            _btnSecurity.setVisibility(showLayout);
        }  else {
            _btnSecurity.setVisibility(hideLayout);
        }

        // Hides/shows depending on restriction
        if(quitDisabled) {
            // The quit button defaults to shown when its key is absent, like alarms, supervision,
            // status and security.
            _btnQuit.setVisibility(showLayout);
        }  else {
            _btnQuit.setVisibility(hideLayout);
        }
    }

    /**
     * Clears the callback before detaching, so later checked changes, which pass through
     * updateContent, send nothing to a host that is gone.
     */
    @Override
    public void onDetach() {

        this.mCallbacks = null;
        super.onDetach();
    }

    /**
     * Private method to display requested fragment associated with view in fragment container
     *
     * @param fragment
     *            Fragment to display
     */
    private void updateContent(final Fragment fragment) {

        // mCallbacks is null before onAttach and after onDetach; in that case the page built by
        // onCheckedChanged is dropped.
        if (mCallbacks != null) {
            mCallbacks.showFragment(fragment, null);
        }
    }

    /**
     * Called for both checking and unchecking. Only a check builds a page, so when a button is
     * unchecked the content is not replaced.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        final int id;
        BaseFragment fragment;
        
        fragment = null;
        if(isChecked) {
            id = buttonView.getId();
            switch (id) {
                case R.id.btnAlarm:
                    // The alarm page type depends on a preference read at the moment of the check.
                    // Its default is false, which gives AlarmListFragment; every other button maps
                    // to a single fragment class.
                    if(PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getBoolean(getResources().getString(R.string.pref_alarm_single_view), false)){
                        fragment = new AlarmRecyclerViewFragment();
                    } else {
                        fragment = new AlarmListFragment();
                    }
                    break;
                case R.id.btnMessage:
                    fragment = new MessageRecyclerViewFragment();
                    break;
                case R.id.btnHistory:
                    fragment = new HistoryListFragment();
                    break;
                case R.id.btnSupervision:
                    fragment = new SupervisionFragment();
                    break;
                case R.id.btnStatus:
                    fragment = new OperatorStatusFragment();
                    break;
                case R.id.btnSecurity:
                    fragment = new SecurityFragment();
                    break;
                case R.id.btnPreference:
                    fragment = new PreferenceListFragment();
                    break;
                case R.id.btnAbout:
                    fragment = new AboutFragment();
                    break;
                case R.id.btnPatrol:
                    fragment = new PatrolFragment();
                    break;
                // An id without a case only logs a warning and leaves fragment null, so the shown
                // content does not change.
                default:
                    Log.warn("Button unknown");
                    break;
            }
        }

        // Update with selected page
        if(fragment != null) {
            // A new fragment instance is created on each check, so coming back to a page builds it
            // afresh instead of reusing the earlier one.
            updateContent(fragment);
        }
    }
}
