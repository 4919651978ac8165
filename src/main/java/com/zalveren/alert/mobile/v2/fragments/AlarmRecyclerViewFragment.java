/*
 * Shows the alarm list of the selected site in a RecyclerView and lets the user acknowledge,
 * ignore, comment or erase an alarm, filter and sort the list, refresh it or disconnect. onResume
 * stores the selected site in _siteId, hands it to the adapter and reloads. Ack, comment and list
 * requests go through the Site's async tasks. When one throws ConnectException or LoginException,
 * the fragment calls connect or login with a request code and a Bundle, and onConnectCompleted or
 * onLoginIsCompleted replays the request from that code. Alarm events arrive through the
 * SiteManager listener registered in onCreateView and removed in onDestroyView, and reload the
 * list on the UI thread. Filter and sort choices are kept in the default SharedPreferences.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;
import com.zalveren.alert.mobile.sdk.events.AckAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.CommentAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetAlarmListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlarmEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlertEventEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnServiceMessageEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.AckAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.CommentAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlarmListCompleted;
import com.zalveren.alert.mobile.sdk.tasks.AckAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.CommentAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetAlarmListAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.adapters.AlarmRecyclerViewAdapter;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.interfaces.AlertListener;
import com.zalveren.alert.mobile.v2.managers.AlarmManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlarmRecyclerViewFragment
        extends BaseFragment
        implements AlertListener {

    /**
     * Request codes passed to connect or login and handed back to onConnectCompleted and
     * onLoginIsCompleted, whose switches use them to pick the operation to replay, so each code
     * must stay distinct.
     */
    private static final int REQUEST_GET_ALARM_LIST_STATE = 1;
    /**
     * Bundle key that carries the alarm id through connect or login; both the ack and the comment
     * retries use this key.
     */
    private static final String REQUEST_ACK_ALARM_ID = "REQUEST_ACK_ALARM_ID";
    private static final int REQUEST_ACK_ALARM = 2;
    private static final int REQUEST_COMMENT_ALARM = 3;


    // Logger
    private static final Logger Log = LogManager.getLogger(AlarmRecyclerViewFragment.class.getName());

    /**
     * Site whose alarms are shown; -1 until onResume sets it. It is read by the menu actions, by
     * onAck, by refreshData and by the site check in refreshView.
     */
    private long _siteId = -1;
    private RecyclerView _recyclerView;
    private RecyclerView.LayoutManager _layoutManager;
    private AlarmRecyclerViewAdapter _adapter;

    /**
     * Set from preferences in onResume, default true. The filter and sort flags decide which menu
     * entries onCreateOptionsMenu shows.
     */
    private boolean _showBtnMask = true;
    private boolean _showBtnFilter = true;
    private boolean _showBtnSort = true;

    /**
     * Passed to getAlarmListAsync on every list request; onResume resets it to false.
     */
    private boolean _inactiveMasked;

    /**
     * Builds the list, wires the adapter's per-alarm buttons to the action methods below and
     * subscribes to SiteManager alerts. The subscription made here is dropped in onDestroyView, so
     * the two calls must stay paired or events would reach a fragment whose view is gone.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug("->onCreateView(" + inflater + "," + container + "," + savedInstanceState + ")");

        // Inflate the layout for this fragment
        _recyclerView = (RecyclerView) inflater.inflate(
                R.layout.fragment_alarm_recycler_view, container, false);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        _recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        _layoutManager = new LinearLayoutManager(getActivity());
        _recyclerView.setLayoutManager(_layoutManager);

        // Create an adapter and add it to the recyclerview
        _adapter = new AlarmRecyclerViewAdapter(getActivity());
        _recyclerView.setAdapter(_adapter);

        // Add a listener
        _adapter.setOnAlarmClickListener(new AlarmRecyclerViewAdapter.OnAlarmClickListener() {
            // Reads the alarm_confirmation_button_ack preference, default false. When it is true,
            // the user must answer Yes before the ack is sent; otherwise the ack goes out at once.
            // Both paths ack against the fragment's _siteId.
            @Override
            public void onAck(final long siteId, final int alarmId) {
                // Get the flag from the alarm_confirmation in preferences
                boolean alarmConfirmationButtonAck = false;

                SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // If no preferences are returned, the flag stays false and the ack is sent without
                // asking.
                if (sharePref != null)
                    alarmConfirmationButtonAck = sharePref.getBoolean(getResources().getString(R.string.alarm_confirmation_button_ack_key),
                            false);

                if (alarmConfirmationButtonAck) {
                    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                    builder.setTitle(R.string.ack);
                    builder
                            .setMessage(R.string.ack_alarm_confirmation)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The ack starts first and then the dialog closes; the result
                                    // comes back later through the ack callback.
                                    ackAlarm(_siteId, alarmId);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // No sends nothing; the alarm stays as it was.
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                } else {
                    ackAlarm(_siteId, alarmId);
                }
            }

            @Override
            public void onIgnore(final long siteId, final int alarmId) {
                // Ignoring only changes the locally stored alarm; see ignoreAlarm.
                ignoreAlarm(siteId, alarmId);
            }

            @Override
            public void onComment(final long siteId, final int alarmId) {
                commentAlarm(siteId, alarmId);
            }

            @Override
            public void onErase(long siteId, int alarmId) {
                eraseAlarm(siteId, alarmId);
            }
        });

        // The fragment itself is the listener, so the onAlarm… handlers below reach refreshView.
        SiteManager.getInstance().addOnAlertListener(this);

        Log.debug("<-onCreateView return" + _recyclerView);
        return _recyclerView;
    }

    /**
     * The selected site is read again each time the fragment comes back, so a site picked
     * elsewhere takes effect here. Any exception is logged and leaves the current display in
     * place.
     */
    @Override
    public void onResume() {
        Log.debug("->onResume()");

        super.onResume();

        try {
            // Get the selected site ID
            final long siteId = getSelectedSiteId();
            _siteId = siteId;
            _inactiveMasked = false;

            // The adapter gets the new site before updateDisplay, so the reload that follows uses
            // that site.
            _adapter.setSiteId(siteId);

            // Retrieve values
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (sharedPref != null) {
                _showBtnMask = sharedPref.getBoolean(getString(R.string.restrictions_alarms_button_mask_key), true);
                _showBtnFilter = sharedPref.getBoolean(getString(R.string.restrictions_alarms_button_filter_key), true);
                _showBtnSort = sharedPref.getBoolean(getString(R.string.restrictions_alarms_button_sort_key), true);
            }

            // This reloads only what the adapter already has; no server request is made here.
            // Requests to the server come from the refresh item, refreshData and the replay after
            // connect or login.
            updateDisplay();

        } catch (Exception ex) {
            Log.error(ex);
        }

        Log.debug("<-onResume");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops items from an earlier inflation from piling up when the menu is
        // rebuilt.
        menu.clear();
        inflater.inflate(R.menu.alarm_recycler_view, menu);

        try {
            MenuItem menuItem = menu.findItem(R.id.menu_item);
            MenuItem disconnect = menu.findItem(R.id.disconnect_item);
            MenuItem sort = menu.findItem(R.id.sort_item);
            MenuItem filter = menu.findItem(R.id.filter_item);

            // A null site means the id is unknown, for example the -1 held before onResume.
            final Site site = SiteManager.getInstance().getSite(_siteId);

            if (site != null) {
                // The menu_item entry is shown when any of its entries can be shown. Example: site
                // not logged in, filter off, sort on: menu_item and sort are shown, while
                // disconnect and filter are hidden.
                menuItem.setVisible(site.isLogged() || _showBtnFilter || _showBtnSort);
                disconnect.setVisible(site.isLogged());
                sort.setVisible(_showBtnSort);
                filter.setVisible(_showBtnFilter);

            } else {

                // With no site there is nothing to disconnect, so only the filter and sort flags
                // count.
                disconnect.setVisible(false);
                menuItem.setVisible(_showBtnFilter || _showBtnSort);
                sort.setVisible(_showBtnSort);
                filter.setVisible(_showBtnFilter);
            }

        } catch (Exception ex) {
            Log.error(ex);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh and disconnect act on _siteId. Unknown ids are logged and passed to the base
        // class.
        switch (item.getItemId()) {
            case R.id.filter_item:
                showFilterDialog();
                return true;
            case R.id.sort_item:
                showSortDialog();
                return true;
            case R.id.refresh_item:
                getAlarmList(_siteId);
                return true;
            case R.id.disconnect_item:
                disconnect(_siteId);
                return true;
            default:
                Log.warn("Item unknown");
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        Log.debug("->onDestroyView()");

        // Matches the addOnAlertListener call in onCreateView.
        SiteManager.getInstance().removeOnAlertListener(this);

        super.onDestroyView();

        Log.debug("<-onDestroyView");
    }

    @Override
    protected void onConnectCompleted(long siteId, int requestCode, Bundle args) {
        // Runs after the base class has connected the site. The request is replayed only when a
        // Bundle came back; every request made here passes one, empty for the list request. super
        // is called after the replay has started.
        if (args != null) {
            switch (requestCode) {
                case REQUEST_GET_ALARM_LIST_STATE:
                    getAlarmList(siteId);
                    break;
                case REQUEST_ACK_ALARM:
                    // Bundle.getInt returns 0 when the key is absent, so a Bundle without the
                    // alarm id would act on alarm 0.
                    ackAlarm(siteId, args.getInt(REQUEST_ACK_ALARM_ID));
                    break;
                case REQUEST_COMMENT_ALARM:
                    commentAlarm(siteId, args.getInt(REQUEST_ACK_ALARM_ID));
                    break;
                default:
                    Log.warn("Request unknown");
                    break;
            }
        }

        super.onConnectCompleted(siteId, requestCode, args);
    }

    @Override
    protected void onLoginIsCompleted(long siteId, int requestCode, Bundle args) {
        // Same replay as onConnectCompleted, but it runs once a login has finished, for requests
        // that failed with LoginException.
        if (args != null) {
            switch (requestCode) {
                case REQUEST_GET_ALARM_LIST_STATE:
                    getAlarmList(siteId);
                    break;
                case REQUEST_ACK_ALARM:
                    ackAlarm(siteId, args.getInt(REQUEST_ACK_ALARM_ID));
                    break;
                case REQUEST_COMMENT_ALARM:
                    commentAlarm(siteId, args.getInt(REQUEST_ACK_ALARM_ID));
                    break;
                default:
                    Log.warn("Request unknown");
                    break;
            }
        }

        super.onLoginIsCompleted(siteId, requestCode, args);
    }

    @Override
    public void refreshData(long siteId) {
        // Updates for other sites go only to the base class; only the shown site makes a server
        // request.
        super.refreshData(siteId);

        // Refresh alarm only for site
        if (siteId == _siteId) {
            getAlarmList(_siteId);
        }
    }

    /**
     * The adapter reloads its data first and then redraws every row. A full redraw is used because
     * filtering, sorting, deleting or a new list can change any row.
     */
    private void updateDisplay() {
        _adapter.reloadData();
        _adapter.notifyDataSetChanged();
    }

    private void showFilterDialog() {
        try {

            // Each index matches the item at the same position in R.array.AlarmFilters, because
            // the dialog reports clicks by that position.
            final boolean[] filters = new boolean[3];

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (sharedPref != null) {
                // The ack and masked checkboxes show the inverse of the stored value; active is
                // shown as stored. With nothing stored, the boxes start as ack false, active
                // false, masked true.
                filters[0] = !sharedPref.getBoolean(getResources().getString(R.string.pref_filter_ack),
                        true);
                filters[1] = sharedPref.getBoolean(getResources().getString(R.string.pref_filter_active), false);
                filters[2] = !sharedPref.getBoolean(getResources().getString(R.string.pref_filter_masked),
                        false);
            }

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder
                    .setTitle(R.string.filter)
                    .setMultiChoiceItems(R.array.AlarmFilters, filters, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            // Only the local array changes; nothing is saved until OK, and Cancel
                            // drops the edits.
                            filters[which] = isChecked;
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Save and update display

                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            if (sharedPreferences != null) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                if (editor != null) {
                                    // The same inversions are applied again on save, so the stored
                                    // meaning is kept. Example: the default boxes false, false,
                                    // true are written back as ack true, active false, masked
                                    // false.
                                    editor.putBoolean(getResources().getString(R.string.pref_filter_ack), !filters[0]);
                                    editor.putBoolean(getResources().getString(R.string.pref_filter_active), filters[1]);
                                    editor.putBoolean(getResources().getString(R.string.pref_filter_masked), !filters[2]);
                                    // apply updates the in-memory preferences before it returns,
                                    // so reads later in this process already see the new filter.
                                    editor.apply();
                                }
                            }

                            dialog.dismiss();

                            updateDisplay();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.create().show();

        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    /**
     * The order of this list is the index contract shared with getSortSelected and
     * setSortSelected; changing one means changing all three.
     */
    private ArrayList<String> getSortChoices() {
        ArrayList<String> choices = new ArrayList<>();

        choices.add(getString(R.string.alarm_sort_by_alarm_time_desc));
        choices.add(getString(R.string.alarm_sort_by_alarm_time_asc));
        choices.add(getString(R.string.alarm_sort_by_priority_desc));
        choices.add(getString(R.string.alarm_sort_by_priority_asc));
        choices.add(getString(R.string.alarm_sort_by_state_desc));
        choices.add(getString(R.string.alarm_sort_by_state_asc));

        return choices;
    }

    /**
     * Turns the stored sort string into the list index above; for example "PRIORITY ASC" gives 3.
     * A missing preference defaults to "ALARM_TIME DESC". Any unknown string, or no preferences at
     * all, also gives 0.
     */
    private int getSortSelected() {
        int index = 0;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            final String sort = sharedPreferences.getString(getString(R.string.alarm_list_sort), "ALARM_TIME DESC");

            if (sort.equals("ALARM_TIME DESC")) {
                index = 0;
            } else if (sort.equals("ALARM_TIME ASC")) {
                index = 1;
            } else if (sort.equals("PRIORITY DESC")) {
                index = 2;
            } else if (sort.equals("PRIORITY ASC")) {
                index = 3;
            } else if (sort.equals("STATE DESC")) {
                index = 4;
            } else if (sort.equals("STATE ASC")) {
                index = 5;
            }
        }
        return index;
    }

    /**
     * Inverse of getSortSelected; for example, index 4 stores "STATE DESC". An index outside 0 to
     * 5 is logged and nothing is written.
     */
    private void setSortSelected(int index) {
        String sort = null;

        switch (index) {
            case 0:
                sort = "ALARM_TIME DESC";
                break;
            case 1:
                sort = "ALARM_TIME ASC";
                break;
            case 2:
                sort = "PRIORITY DESC";
                break;
            case 3:
                sort = "PRIORITY ASC";
                break;
            case 4:
                sort = "STATE DESC";
                break;
            case 5:
                sort = "STATE ASC";
                break;
            default:
                Log.warn("Choice unknown");
                break;
        }

        if (sort != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(getString(R.string.alarm_list_sort), sort);
                editor.apply();
            }
        }
    }

    /**
     * Opens the single-choice dialog with title, items and current index passed as arguments. The
     * listener set on the same fragment object stores the picked index and reloads the list. If
     * getActivity() returns null here, the exception is caught and logged.
     */
    private void showSortDialog() {
        try {
            final ArrayList<String> choices = getSortChoices();
            int selected = getSortSelected();

            final FragmentManager fm = getActivity().getSupportFragmentManager();
            SingleChoiceDialogFragment fragment = new SingleChoiceDialogFragment();

            Bundle args = new Bundle();
            args.putString("title", getString(R.string.sort_by));
            args.putStringArrayList("items", choices);
            args.putInt("selected", selected);
            fragment.setArguments(args);
            fragment.show(fm, "dialog");
            fragment.setSelectionListener(new SingleChoiceDialogFragment.SelectionListener() {
                @Override
                public void onItemSelected(int which) {
                    setSortSelected(which);
                    updateDisplay();
                }
            });
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    /**
     * Requests the list for a site from the server. An unknown site shows the no-site message
     * instead. A ConnectException or LoginException leads to connect or login with
     * REQUEST_GET_ALARM_LIST_STATE, and the completion callbacks then call this method again. Any
     * other failure is shown to the user.
     */
    private void getAlarmList(long siteId) {
        Log.trace("->getAlarmList(" + siteId + ")");

        try {
            // Get site from the site manager
            final Site site = SiteManager.getInstance().getSite(siteId);
            if (site == null) {
                showNoSiteSelected();

            } else {

                final GetAlarmListAsyncTask task = site.getAlarmListAsync(getActivity(), _inactiveMasked,
                        new GetAlarmListCompleted() {
                            @Override
                            public void onGetAlarmListCompleted(Object o, final GetAlarmListAsyncCompletedEventArgs e) {
                                // Show only if is attached
                                if (getActivity() != null) {
                                    // Execute on the ui thread
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (e.getError() != null) {
                                                showError(e.getError());
                                            } else {
                                                updateDisplay();
                                            }
                                        }
                                    });
                                }
                            }
                        }, null);

                // When no task comes back, nothing is requested and no callback will follow.
                if (task != null) {
                    task.execute();
                }
            }

        } catch (ConnectException ex) {
            Log.error(ex);
            // An empty Bundle is passed on purpose: onConnectCompleted replays the request only
            // when args is not null.
            connect(siteId, REQUEST_GET_ALARM_LIST_STATE, new Bundle());

        } catch (LoginException ex) {
            Log.error(ex);
            login(siteId, REQUEST_GET_ALARM_LIST_STATE, new Bundle());

        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }

        Log.trace("<-getAlarmList");
    }

    /**
     * Sends an ack for one alarm of the given site. An unknown site does nothing. The alarm id is
     * put into the retry Bundle, so the replay after connect or login acks the same alarm.
     */
    private void ackAlarm(long siteId, int alarmId) {
        Log.trace("->ackAlarm(" + siteId + ", " + alarmId + ")");

        try {

            // Get the site from the manager
            final Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null) {

                final AckAlarmAsyncTask task = site.ackAlarmAsync(getActivity(), alarmId,
                        new AckAlarmCompleted() {
                            @Override
                            public void onAckAlarmCompleted(Object o, final AckAlarmAsyncCompletedEventArgs e) {
                                // Show only if is attached
                                if (getActivity() != null) {
                                    // Execute on the ui thread
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A null result still leads to the menu rebuild below.
                                            if (e != null) {
                                                if (e.getError() != null) {
                                                    showError(e.getError());
                                                } else {
                                                    updateDisplay();
                                                }
                                            }

                                            // The menu is rebuilt after every result, errors
                                            // included, because disconnect visibility depends on
                                            // site.isLogged() and the request may have changed it.
                                            invalidateOptionsMenu();
                                        }
                                    });
                                }
                            }
                        }, null);


                if (task != null) {
                    task.execute();
                }
            }

        } catch (ConnectException ex) {
            Bundle args = new Bundle();
            args.putInt(REQUEST_ACK_ALARM_ID, alarmId);
            connect(siteId, REQUEST_ACK_ALARM, args);

        } catch (LoginException ex) {
            Bundle args = new Bundle();
            args.putInt(REQUEST_ACK_ALARM_ID, alarmId);
            login(siteId, REQUEST_ACK_ALARM, args);

        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }

        Log.trace("<-ackAlarm");
    }

    /**
     * Acknowledges an alarm only in the local store: the state becomes ActiveAck, the ack user is
     * empty, and nothing is sent to the site. An alarm that is not found is a no-op. Errors are
     * logged but not shown.
     */
    private void ignoreAlarm(final long siteId, int alarmId) {
        Log.trace("->ignoreAlarm(" + siteId + ", " + alarmId + ")");

        try {

            // Get the alarm in the database
            Alarm alarm = AlarmManager.getInstance().getAlarm(siteId, alarmId);
            if (alarm != null) {

                // Mark as acknowledged locally, without user
                alarm.setAlarmState(AlarmState.ActiveAck);
                alarm.setAckUser("");

                // Calendar.getInstance uses the default time zone, so this is 1 January 1970 at
                // midnight local time, not the UTC epoch. Month 0 is January.
                Calendar calendar = Calendar.getInstance();
                calendar.set(1970, 0, 1, 0, 0, 0);
                alarm.setAckTime(calendar);

                // Save
                AlarmManager.getInstance().save(siteId, alarm);

                // Update
                updateDisplay();
            }

        } catch (Exception ex) {
            Log.error(ex);
        }

        Log.trace("<-ignoreAlarm");
    }

    /**
     * Sends a comment for one alarm of the given site, following the same pattern as ackAlarm. The
     * retry uses REQUEST_COMMENT_ALARM and stores the id under REQUEST_ACK_ALARM_ID, which is the
     * key onConnectCompleted and onLoginIsCompleted read.
     */
    private void commentAlarm(long siteId, final int alarmId) {
        Log.trace("->commentAlarm(" + siteId + ", " + alarmId + ")");

        try {
            // Get the site from the manager
            Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null) {

                CommentAlarmAsyncTask task = site.commentAlarmAsync(getActivity(), alarmId, "test",
                        new CommentAlarmCompleted() {
                            @Override
                            public void onCommentAlarmCompleted(Object o, final CommentAlarmAsyncCompletedEventArgs e) {
                                // Show only if is attached
                                if (getActivity() != null) {
                                    // Execute on the ui thread
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (e != null) {
                                                if (e.getError() != null) {
                                                    showError(e.getError());
                                                } else {
                                                    updateDisplay();
                                                }
                                            }

                                            // The menu is rebuilt after every result, as it is
                                            // after an ack.
                                            invalidateOptionsMenu();
                                        }
                                    });
                                }
                            }
                        }, null);

                if (task != null) {
                    task.execute();
                }
            }

        } catch (ConnectException ex) {
            Bundle args = new Bundle();
            args.putInt(REQUEST_ACK_ALARM_ID, alarmId);
            connect(siteId, REQUEST_COMMENT_ALARM, args);

        } catch (LoginException ex) {
            Bundle args = new Bundle();
            args.putInt(REQUEST_ACK_ALARM_ID, alarmId);
            login(siteId, REQUEST_COMMENT_ALARM, args);

        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }

        Log.trace("<-commentAlarm");
    }

    /**
     * Removes the alarm from the local store and reloads the list. Nothing is sent to the site,
     * and failures are only logged.
     */
    private void eraseAlarm(final long siteId, int alarmId) {
        Log.trace("->eraseAlarm(" + siteId + ", " + alarmId + ")");

        try {
            AlarmManager.getInstance().delete(siteId, alarmId);
            updateDisplay();

        } catch (Exception ex) {
            Log.error(ex);
        }

        Log.trace("<-eraseAlarm");
    }

    /**
     * Alert events do not affect this list, so this handler and onAlertEventReset are empty.
     */
    @Override
    public void onAlertEvent(Object o, OnAlertEventEventArgs args) {
    }

    @Override
    public void onAlertEventReset(Object o, OnAlertEventEventArgs args) {
    }

    /**
     * This handler and the five alarm and information-alarm handlers below share one rule: an
     * event whose sender is a Site goes to refreshView, and events from any other sender are
     * ignored.
     */
    @Override
    public void onAlarm(Object o, OnAlarmEventArgs args) {
        Log.debug("->onAlarm(" + o + "," + args + ")");

        if (o instanceof Site) {
            refreshView((Site) o);
        }

        Log.debug("<-onAlarm");
    }

    @Override
    public void onAlarmReset(Object o, OnAlarmEventArgs args) {
        Log.debug("->onAlarmReset(" + o + "," + args + ")");

        if (o instanceof Site) {
            refreshView((Site) o);
        }

        Log.debug("<-onAlarmReset");
    }

    @Override
    public void onAlarmAck(Object o, OnAlarmEventArgs args) {
        Log.debug("->onAlarmAck(" + o + "," + args + ")");

        if (o instanceof Site) {
            refreshView((Site) o);
        }

        Log.debug("<-onAlarmAck");
    }

    @Override
    public void onInformationAlarm(Object o, OnAlarmEventArgs args) {
        Log.debug("->onInformationAlarm(" + o + "," + args + ")");

        if (o instanceof Site) {
            refreshView((Site) o);
        }

        Log.debug("<-onInformationAlarm");
    }

    @Override
    public void onInformationAlarmReset(Object o, OnAlarmEventArgs args) {
        Log.debug("->onInformationAlarmReset(" + o + "," + args + ")");

        if (o instanceof Site) {
            refreshView((Site) o);
        }

        Log.debug("<-onInformationAlarmReset");
    }

    @Override
    public void onInformationAlarmAck(Object o, OnAlarmEventArgs args) {
        Log.debug("->onInformationAlarmAck(" + o + "," + args + ")");

        if (o instanceof Site) {
            refreshView((Site) o);
        }

        Log.debug("<-onInformationAlarmAck");
    }

    /**
     * Service messages do not affect the alarm list.
     */
    @Override
    public void onServiceMessage(Object o, OnServiceMessageEventArgs args) {
    }

    /**
     * Listener callbacks may come from another thread, so the reload is posted to the UI thread,
     * and it is skipped when the fragment is no longer attached. The list reloads only when the
     * event is for the shown site or _siteId is 0. Example: with _siteId 5, an event from site 7
     * is ignored, and one from site 5 reloads the list.
     */
    private void refreshView(final Site site) {
        // Show only if is attached
        if (getActivity() != null) {
            // Execute on the ui thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_siteId == 0 || (site != null && site.getId() == _siteId)) {
                        updateDisplay();
                    }
                }

            });
        }
    }
}
