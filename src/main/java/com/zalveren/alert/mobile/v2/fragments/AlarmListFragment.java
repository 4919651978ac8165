/*
 * Shows the alarms of the monitored sites in an ATableView, opens an alarm's detail on tap, and
 * lets the user refresh, filter, sort, search, acknowledge, and mask or unmask alarms. Filter and
 * sort choices are stored in the default SharedPreferences and the search text in a field, and
 * each of these changes ends in updateDisplay, which reloads the data source and redraws the
 * table. Network calls go through Site async tasks whose completion callbacks switch to the UI
 * thread. A ConnectException or LoginException hands a request code and its arguments to connect
 * or login, and onConnectCompleted and onLoginIsCompleted replay the interrupted call from them.
 * onCreateView registers an alert listener and a screen-off receiver that onDestroyView removes,
 * and the current site id is only set in onResume.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.events.AckAlarmListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetAlarmListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.MaskAlarmListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlarmEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlertEventEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnServiceMessageEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.AckAlarmListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlarmListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.MaskAlarmListCompleted;
import com.zalveren.alert.mobile.sdk.tasks.AckAlarmListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetAlarmListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.MaskAlarmListAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datasources.AlarmListTableViewDataSource;
import com.zalveren.alert.mobile.v2.delegates.BaseDelegate;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.interfaces.AlertListener;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.jalvero.atableview.foundation.NSIndexPath;
import com.jalvero.atableview.protocol.ATableViewDataSource;
import com.jalvero.atableview.view.ATableView;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Fragment representing a list of Alarm.
 */
public class AlarmListFragment extends BaseFragment implements AlertListener {
    /**
     * Log4j logger for this class; methods log entry and exit at debug or trace level and log
     * caught exceptions at error level.
     */
    private static final Logger Log = LogManager.getLogger(AlarmListFragment.class.getName());

//region Constants
    private static final int REQUEST_GET_ALARM_LIST_STATE = 1;
    /**
     * Request codes passed to connect or login and handed back to onConnectCompleted and
     * onLoginIsCompleted, which switch on them to replay the failed operation; the three values
     * must stay distinct or one operation would be replayed as another.
     */
    private static final int REQUEST_ACK_ALARM_LIST = 2;
    private static final int REQUEST_MASK_ALARM_LIST = 3;
//endregion Constants

//region Attributes
    private long _siteId = -1;
    /**
     * Restrictions read from preferences on each onResume, each defaulting to true; they set menu
     * item visibility in onCreateOptionsMenu and decide which actions EditAction keeps.
     */
    private boolean _showBtnAck = true;
    private boolean _showBtnMask = true;
    private boolean _showBtnRefresh = true;
    private boolean _showBtnFilter = true;
    private boolean _showBtnSort = true;
    /**
     * Created in onCreateView; onResume, updateDisplay and the action mode all assume the view
     * already exists.
     */
    private ATableView _tableView;
    private AlarmListTableViewDataSource _dataSource;
    /**
     * Search text, set only by the search dialog and null until the first search; every
     * updateDisplay call in this class passes it, so filter, sort, refresh and alarm events keep
     * the current search.
     */
    private String textFilter;
    /**
     * Given to the data source as its show-all flag and to getAlarmListAsync; this class only ever
     * assigns false to it, in onResume.
     */
    private boolean _inactiveMasked;
    /**
     * Set after a refresh triggered by onResume and cleared only by the screen-off receiver, so
     * with refresh-on-resume enabled, resuming again before the screen turns off does not fetch a
     * second time.
     */
    private boolean _askRefresh = false;
//endregion Attributes

//region Fragment Override

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the table, its data source and its tap delegate, then adds the table to the
        // layout's content frame. The alert listener and the broadcast receiver registered here
        // are removed in onDestroyView, so the two methods must stay paired.
        Log.debug("->onCreateView(" + inflater + "," + container + "," + savedInstanceState + ")");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_alarm_list, container, false);

        _tableView = new ATableView(ATableView.ATableViewStyle.Plain, getActivity());
        _dataSource = new AlarmListTableViewDataSource(getActivity());
        // The data source receives this fragment as its table view updater.
        _dataSource.setTableViewUpdater(this);
        _tableView.setDataSource(_dataSource);
        _tableView.setDelegate(new BaseDelegate() {

            @Override
            public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
                // Multiple selection is switched on by EditAction while its action mode is open;
                // in that case a tap only changes row check state and layout, using the list
                // position row + 1, and never opens a detail.
                if (tableView.getAllowsSelection() || tableView.getAllowsMultipleSelection()) {
                    int pos = indexPath.getRow() + 1;
                    boolean check = tableView.isItemChecked(pos);
                    tableView.setItemChecked(pos, !check);
                    tableView.setItemChecked(pos, check);
                    tableView.requestLayout();
                } else {
                    ATableViewDataSource dataSource = tableView.getDataSource();
                    if (dataSource != null && dataSource instanceof AlarmListTableViewDataSource) {
                        AlarmListTableViewDataSource dataSourceAlarm = (AlarmListTableViewDataSource) dataSource;

                        // Site and alarm are resolved from the same index path; if either is null
                        // the tap does nothing.
                        Site site = dataSourceAlarm.getSite(indexPath);
                        Alarm alarm = dataSourceAlarm.getAlarm(indexPath);
                        if (site != null && alarm != null) {
                            // Select the site?
                            if (site.getId() != _siteId) {
                                // Makes the alarm's site the selected site before its detail is
                                // shown, so the detail and the selection refer to the same site.
                                setSelectedSite(site.getId());
                            }

                            // Show the alarm detail
                            AlarmDetailFragment fragment = AlarmDetailFragment.newInstance(site.getId(), alarm.getId());
                            AlarmListFragment.this.showFragment(fragment);
                        }
                    }
                }
            }
        });

        // The layout must hold a FrameLayout with id android.R.id.content; the table is added as
        // its child.
        FrameLayout content = view.findViewById(android.R.id.content);
        content.addView(_tableView);

        // On ajoute un listener sur les alertes(ack,alarmes,infos,..)
        SiteManager.getInstance().addOnAlertListener(this);

        // Receiver for screen off
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // On Android S and later the receiver is registered with RECEIVER_NOT_EXPORTED; earlier
        // versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mReceiver, filter);
        }

        Log.debug("<-onCreateView return" + view);
        return view;
    }

    /**
     * Each return to the foreground re-reads the selected site, resets the show-all flag, reloads
     * the restriction preferences and redraws, then may refetch. An exception at any step is
     * logged and the remaining steps are skipped.
     */
    @Override
    public void onResume() {
        Log.debug("->onResume()");

        super.onResume();

        try {
            // Init values
            _siteId = getSelectedSiteId();
            _inactiveMasked = false;

            // Init source
            _dataSource.setSiteId(_siteId);
            _dataSource.setShowAll(_inactiveMasked);

            // Shared preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // When preferences are unavailable the restriction flags keep their current values,
            // true by default.
            if (prefs != null) {
                _showBtnAck = prefs.getBoolean(getString(R.string.restrictions_alarms_button_ack_key), true);
                _showBtnMask = prefs.getBoolean(getString(R.string.restrictions_alarms_button_mask_key), true);
                _showBtnRefresh = prefs.getBoolean(getString(R.string.restrictions_alarms_button_refresh_key), true);
                _showBtnFilter = prefs.getBoolean(getString(R.string.restrictions_alarms_button_filter_key), true);
                _showBtnSort = prefs.getBoolean(getString(R.string.restrictions_alarms_button_sort_key), true);
            }

            // Init view
            updateDisplay(textFilter);

            // Refresh data on resume
            if (prefs != null && prefs.getBoolean(getActivity().getResources().getString(R.string.pref_alarm_refresh_on_resume), false) && _siteId != 0 && !_askRefresh) {
                // Check if dialog are opened
                if (!isAckCallDialogShowing(_siteId) && !isEventDialogShowing(_siteId) && !isMessageDialogShowing(_siteId)) {
                    // Reached only when the refresh-on-resume preference is on (default off), the
                    // site id is not 0, no refresh has run since the last screen-off, and none of
                    // the ack-call, event or message dialogs for this site is showing. Example:
                    // preference on, site 5, first resume fetches and sets the flag; a second
                    // resume skips until the screen turns off.
                    getAlarmList(_siteId);

                    // Set only after a fetch actually starts; when a dialog blocked it, the flag
                    // stays false so the next resume tries again.
                    _askRefresh = true;
                }
            }
        } catch (Exception e) {
            Log.error(e);
        }

        Log.debug("<-onResume");
    }

    /**
     * The menu is cleared before inflating so it holds only this fragment's items. With a site,
     * edit shows if ack or mask is allowed, the overflow item shows if logged in or filter or sort
     * is allowed, and disconnect only when logged in. Example: site not logged in with filter and
     * sort restricted, so the overflow item and disconnect are hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.alarm_list, menu);

        try {
            // Get Menu Items
            MenuItem editButton = menu.findItem(R.id.edit_item);
            MenuItem refresh = menu.findItem(R.id.refresh_item);
            MenuItem menuItem = menu.findItem(R.id.menu_item);
            MenuItem filterItem = menu.findItem(R.id.filter_item);
            MenuItem sortItem = menu.findItem(R.id.sort_item);
            MenuItem disconnect = menu.findItem(R.id.disconnect_item);

            // Get selected Item
            Site site = SiteManager.getInstance().getSite(_siteId);
            if (site != null) {
                editButton.setVisible(_showBtnAck || _showBtnMask);
                refresh.setVisible(_showBtnRefresh);
                menuItem.setVisible(site.isLogged() || _showBtnFilter || _showBtnSort);
                filterItem.setVisible(_showBtnFilter);
                sortItem.setVisible(_showBtnSort);
                disconnect.setVisible(site.isLogged());
            } else {
                // Without a site, edit, refresh and disconnect are hidden because they act on the
                // current site; search_item keeps its inflated visibility in both branches.
                editButton.setVisible(false);
                refresh.setVisible(false);
                menuItem.setVisible(_showBtnFilter || _showBtnSort);
                filterItem.setVisible(_showBtnFilter);
                sortItem.setVisible(_showBtnSort);
                disconnect.setVisible(false);
            }
        } catch (Exception e) {
            // Any exception while setting visibility is logged, and the menu keeps the visibility
            // set so far before being passed to super.
            Log.error(e);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Known items return true to mark the event handled; unknown ids are logged and passed to
     * super. The refresh item calls getAlarmList directly, without the _askRefresh guard used by
     * onResume.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.disconnect_item:
                // Disconnect from the current site
                disconnect(_siteId);
                return true;
            // Opens the contextual action mode in which EditAction enables multiple selection and
            // offers ack and mask.
            case R.id.edit_item:
                // Show action mode
                startActionMode(new EditAction());
                return true;
            case R.id.refresh_item:
                // Refresh the current site
                getAlarmList(_siteId);
                return true;
            case R.id.filter_item:
                // Show the filter dialog
                showFilterDialog();
                return true;
            case R.id.sort_item:
                // Show the sort dialog
                showSortDialog();
                return true;
            case R.id.search_item:
                // Show the search dialog
                showSearchDialog();
                return true;
            default:
                Log.warn("Item unknown");
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        Log.debug("->onDestroyView()");

        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this relies on onCreateView having registered it.
        getActivity().unregisterReceiver(mReceiver);

        // On retire le listener sur les alertes(ack,alarmes,infos,..)
        SiteManager.getInstance().removeOnAlertListener(this);

        super.onDestroyView();

        Log.debug("<-onDestroyView");
    }

    /**
     * Replays the operation named by the request code after a connect started by a
     * ConnectException, restoring its arguments from the Bundle under the same keys they were
     * saved with. Nothing is replayed when args is null; getAlarmList passes an empty Bundle, so
     * its request is still replayed. super is called in every case.
     */
    @Override
    protected void onConnectCompleted(long siteId, int requestCode, Bundle args) {
        if (args != null) {
            switch (requestCode) {
                case REQUEST_GET_ALARM_LIST_STATE:
                    getAlarmList(siteId);
                    break;
                case REQUEST_ACK_ALARM_LIST:
                    ArrayList<Integer> listAck = args.getIntegerArrayList(REQUEST_ACK_ALARM_LIST_ID);
                    ackAlarmList(siteId, listAck);
                    break;
                case REQUEST_MASK_ALARM_LIST:
                    // Unchecked cast of the HashMap that maskAlarmList stored with
                    // putSerializable.
                    HashMap<Integer, Boolean> maskMap = (HashMap<Integer, Boolean>)args.getSerializable(REQUEST_MASK_ALARM_LIST_ID);
                    maskAlarmList(siteId, maskMap);
                    break;
                default:
                    Log.warn("Request unknown");
                    break;
            }
        }

        super.onConnectCompleted(siteId, requestCode, args);
    }

    /**
     * Mirrors onConnectCompleted case by case after a login; a change to how one request code is
     * replayed has to be made in both methods.
     */
    @Override
    protected void onLoginIsCompleted(long siteId, int requestCode, Bundle args) {
        if (args != null) {
            switch (requestCode) {
                case REQUEST_GET_ALARM_LIST_STATE:
                    getAlarmList(siteId);
                    break;
                case REQUEST_ACK_ALARM_LIST:
                    ArrayList<Integer> listAck = args.getIntegerArrayList(REQUEST_ACK_ALARM_LIST_ID);
                    ackAlarmList(siteId, listAck);
                    break;
                case REQUEST_MASK_ALARM_LIST:
                    HashMap<Integer, Boolean> maskMap = (HashMap<Integer, Boolean>)args.getSerializable(REQUEST_MASK_ALARM_LIST_ID);
                    maskAlarmList(siteId, maskMap);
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
        // After the base class handles the refresh, only the site shown by this fragment is
        // refetched; other site ids are ignored.
        super.refreshData(siteId);

        // Vérifie si le site est le site courant
        if (siteId == _siteId) {
            // Refresh the current site
            getAlarmList(_siteId);
        }
    }

    private void updateDisplay(String textFilter) {
        // The data source is reloaded with the search text before the table redraws, so the table
        // reads the updated content.
        _dataSource.reloadData(textFilter);
        _tableView.reloadData();
    }

    /**
     * Unlike updateDisplay, this redraws the table without calling the data source's reloadData.
     */
    public void reloadData() {
        _tableView.reloadData();
    }

    private boolean isAckCallDialogShowing(long siteId) {
        // A dialog counts as showing only if a fragment exists under this tag in the parent
        // fragment manager, has a Dialog, and that Dialog is visible; for site 5 the tag is
        // "fragment_ack_call_5".
        String tag = String.format("fragment_ack_call_%d", siteId);
        AckCallDialogFragment fragment = (AckCallDialogFragment) getParentFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    private boolean isEventDialogShowing(long siteId) {
        // Same test as isAckCallDialogShowing with the tag "fragment_event_" followed by the site
        // id.
        String tag = String.format("fragment_event_%d", siteId);
        EventDialogFragment fragment = (EventDialogFragment) getParentFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    private boolean isMessageDialogShowing(long siteId) {
        // Same test with the tag "fragment_message_" followed by the site id.
        String tag = String.format("fragment_message_%d", siteId);
        MessageDialogFragment fragment = (MessageDialogFragment) getParentFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    /**
     * Registered for ACTION_SCREEN_OFF only; clearing _askRefresh lets the next onResume refetch
     * again when refresh-on-resume is enabled.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Allow a new refresh on resume once the screen goes off
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                _askRefresh = false;
            }
        }
    };
//endregion Fragment Override

//region Filter and Sort
    /*
     * Affichage d'une boite de dialogue avec les filtres
     */
    private void showFilterDialog() {
        // Three checkboxes map to three boolean preferences, two of them inverted. Their states
        // live in a final array that the click listener updates, and only OK writes them back, so
        // Cancel discards changes. When preferences are unavailable, all three start unchecked.
        try {
            final boolean[] checkedItems = { false, false, false };

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (null != settings) {
                // Boxes 0 and 2 show the inverse of their preference. With defaults,
                // pref_filter_ack true leaves box 0 unchecked, pref_filter_active false leaves box
                // 1 unchecked, and pref_filter_masked false checks box 2.
                checkedItems[0] = !settings.getBoolean(getResources().getString(R.string.pref_filter_ack), true);
                checkedItems[1] = settings.getBoolean(getResources().getString(R.string.pref_filter_active), false);
                checkedItems[2] = !settings.getBoolean(getResources().getString(R.string.pref_filter_masked), false);
            }

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            // R.array.AlarmFilters must have exactly three entries, because indice indexes
            // checkedItems directly and a fourth entry would throw ArrayIndexOutOfBoundsException.
            builder.setTitle(R.string.filter).setMultiChoiceItems(R.array.AlarmFilters, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int indice, boolean isChecked) {
                    checkedItems[indice] = isChecked;
                }

            }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    if (null != settings) {
                        SharedPreferences.Editor edit = settings.edit();
                        // Values are written back with the same inversions used when reading, so
                        // reopening the dialog shows the last confirmed choice.
                        if (null != edit) {
                            // On met a jour le filtre de recherche
                            edit.putBoolean(getResources().getString(R.string.pref_filter_ack), !checkedItems[0]);
                            edit.putBoolean(getResources().getString(R.string.pref_filter_active), checkedItems[1]);
                            edit.putBoolean(getResources().getString(R.string.pref_filter_masked), !checkedItems[2]);
                            // apply updates the in-memory preferences at once and writes to disk
                            // later, so the updateDisplay call below already sees the new values.
                            edit.apply();
                        }
                    }

                    dialog.dismiss();

                    // Rafraichi l'affichage
                    updateDisplay(textFilter);
                }

            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }

            });
            AlertDialog filterBox = builder.create();
            filterBox.show();
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /*
     * Choix de tris
     */
    private ArrayList<String> getSortChoices() {
        // The order here is the index contract shared with getSortSelected and setSortSelected:
        // the label at position i must describe the sort string mapped to index i in both.
        ArrayList<String> choices = new ArrayList<>();

        choices.add(getString(R.string.alarm_sort_by_alarm_time_desc));
        choices.add(getString(R.string.alarm_sort_by_alarm_time_asc));
        choices.add(getString(R.string.alarm_sort_by_priority_desc));
        choices.add(getString(R.string.alarm_sort_by_priority_asc));
        choices.add(getString(R.string.alarm_sort_by_state_desc));
        choices.add(getString(R.string.alarm_sort_by_state_asc));

        return choices;
    }

    /*
     * Tris sélectionné
     */
    private int getSortSelected() {
        // Maps the stored sort string to its choice index; the default "ALARM_TIME DESC" and any
        // unrecognised string give 0. Example: "PRIORITY ASC" gives 3.
        int index = 0;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (null != settings) {
            String sort = settings.getString(getString(R.string.alarm_list_sort), "ALARM_TIME DESC");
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

    /*
     * Tris sélectionné
     */
    private void setSortSelected(int index) {
        String sort;

        // Inverse of getSortSelected, and the strings must match it exactly. Example: 4 stores
        // "STATE DESC"; an index outside 0 to 5 logs a warning and leaves the preference
        // unchanged.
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
            sort = null;
            Log.warn("Choice unknown");
            break;
        }

        if (sort != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (null != settings) {
                SharedPreferences.Editor edit = settings.edit();
                edit.putString(getString(R.string.alarm_list_sort), sort);
                edit.apply();
            }
        }
    }

    /*
     * Choix du tri
     */
    private void showSortDialog() {
        // Passes the title, labels and current index to SingleChoiceDialogFragment under the keys
        // "title", "items" and "selected". The selection listener is set on the same instance
        // after show, and a selection persists the sort, then redraws.
        try {
            // Choix avant le tri
            ArrayList<String> choices = getSortChoices();
            final int selected = getSortSelected();

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            SingleChoiceDialogFragment multiChoiceDialog = new SingleChoiceDialogFragment();

            Bundle extras = new Bundle();
            extras.putString("title", getString(R.string.sort_by));
            extras.putStringArrayList("items", choices);
            extras.putInt("selected", selected);
            multiChoiceDialog.setArguments(extras);
            multiChoiceDialog.show(fragmentManager, "dialog");
            multiChoiceDialog.setSelectionListener(new SingleChoiceDialogFragment.SelectionListener() {
                @Override
                public void onItemSelected(int item) {
                    // On rend persistant le tri effectué
                    setSortSelected(item);

                    // Rafraichi l'affichage
                    updateDisplay(textFilter);
                }
            });
        } catch (Exception e) {
            Log.error(e);
        }
    }
//endregion Filter and Sort

//region Data
    private void getAlarmList(final long siteId) {
        // An unknown site shows the no-site message. Otherwise the site builds a fetch task with
        // _inactiveMasked, which runs only when non-null, and its completion switches to the UI
        // thread to show the task's error or redraw. Exceptions raised while the task is built are
        // handled here: ConnectException starts connect and LoginException starts login, both with
        // REQUEST_GET_ALARM_LIST_STATE and an empty Bundle, and anything else is shown as an
        // error.
        Log.trace("->getAlarmList(" + siteId + ")");

        try {
            Site site = SiteManager.getInstance().getSite(siteId);
            if (site == null) {
                showNoSiteSelected();
            } else {
                // Refresh all alarm
                GetAlarmListAsyncTask taskRefreshSite = site.getAlarmListAsync(getActivity(), _inactiveMasked, new GetAlarmListCompleted() {
                    @Override
                    public void onGetAlarmListCompleted(Object sender, GetAlarmListAsyncCompletedEventArgs e) {
                        // The fragment may have left its activity before the task completes; in
                        // that case the result is dropped.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (e.getError() != null) {
                                        showError(e.getError());
                                    } else {
                                        updateDisplay(textFilter);
                                    }
                                }
                            });
                        }
                    }
                }, null);
                if (taskRefreshSite != null) {
                    // A null task means nothing runs and no message is shown.
                    taskRefreshSite.execute();
                }
            }
        } catch (ConnectException cex) {
            Log.error(cex);
            connect(siteId, REQUEST_GET_ALARM_LIST_STATE, new Bundle());
        } catch (LoginException lex) {
            Log.error(lex);
            login(siteId, REQUEST_GET_ALARM_LIST_STATE, new Bundle());
        } catch (Exception e) {
            Log.error(e);
            showError(e);
        }

        Log.trace("<-getAlarmList");
    }
//endregion Data

//region Ack & Mask
    private static final String REQUEST_ACK_ALARM_LIST_ID = "REQUEST_ACK_ALARM_LIST_ID";

    /**
     * Same pattern as getAlarmList, except that an unknown site does nothing and shows no message.
     * On ConnectException or LoginException the id list is saved under REQUEST_ACK_ALARM_LIST_ID
     * so the replay acknowledges the same alarms. Success redraws with the current search text.
     */
    private void ackAlarmList(final long siteId, final ArrayList<Integer> idList) {
        Log.trace("->ackAlarmList(" + siteId + "," + idList + ")");

        try {
            Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null) {
                // Ack the alarms of the list
                AckAlarmListAsyncTask taskRefreshSite = site.ackAlarmListAsync(getActivity(), idList, new AckAlarmListCompleted() {
                    @Override
                    public void onAckAlarmListCompleted(Object sender, AckAlarmListAsyncCompletedEventArgs e) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (e.getError() != null) {
                                        showError(e.getError());
                                    } else {
                                        updateDisplay(textFilter);
                                    }
                                }
                            });
                        }
                    }
                }, null);
                if (taskRefreshSite != null) {
                    taskRefreshSite.execute();
                }
            }
        } catch (ConnectException cex) {
            Bundle args = new Bundle();
            args.putIntegerArrayList(REQUEST_ACK_ALARM_LIST_ID, idList);
            connect(siteId, REQUEST_ACK_ALARM_LIST, args);
        } catch (LoginException lex) {
            Bundle args = new Bundle();
            args.putIntegerArrayList(REQUEST_ACK_ALARM_LIST_ID, idList);
            login(siteId, REQUEST_ACK_ALARM_LIST, args);
        } catch (Exception e) {
            Log.error(e);
            showError(e);
        }

        Log.trace("<-ackAlarmList");
    }

    /**
     * Bundle key for the mask map saved for a replay; onConnectCompleted and onLoginIsCompleted
     * read it back.
     */
    private static final String REQUEST_MASK_ALARM_LIST_ID = "REQUEST_MASK_ALARM_LIST_ID";

    /**
     * maskMap holds each alarm id mapped to its target masked state. HashMap is Serializable, so
     * on ConnectException or LoginException it is saved with putSerializable for the replay;
     * otherwise this follows ackAlarmList.
     */
    private void maskAlarmList(final long siteId, final HashMap<Integer, Boolean> maskMap) {
        Log.trace("->maskAlarmList(" + siteId + "," + maskMap + ")");

        try {
            Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null) {
                // Mask or unmask the alarms of the map
                MaskAlarmListAsyncTask taskRefreshSite = site.maskAlarmListAsync(getActivity(), maskMap, new MaskAlarmListCompleted() {
                    @Override
                    public void onMaskAlarmListCompleted(Object sender, MaskAlarmListAsyncCompletedEventArgs e) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (e.getError() != null) {
                                        showError(e.getError());
                                    } else {
                                        updateDisplay(textFilter);
                                    }
                                }
                            });
                        }
                    }
                }, null);
                if (taskRefreshSite != null) {
                    taskRefreshSite.execute();
                }
            }
        } catch (ConnectException cex) {
            Bundle args = new Bundle();
            args.putSerializable(REQUEST_MASK_ALARM_LIST_ID, maskMap);
            connect(siteId, REQUEST_MASK_ALARM_LIST, args);
        } catch (LoginException lex) {
            Bundle args = new Bundle();
            args.putSerializable(REQUEST_MASK_ALARM_LIST_ID, maskMap);
            login(siteId, REQUEST_MASK_ALARM_LIST, args);
        } catch (Exception e) {
            Log.error(e);
            showError(e);
        }

        Log.trace("<-maskAlarmList");
    }
//endregion Ack & Mask

//region Search
    private void showSearchDialog() {
        // The text field starts with the current search text. OK stores whatever was typed,
        // possibly an empty string, and redraws; Cancel leaves textFilter unchanged.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.search));
        final EditText editText = new EditText(getActivity());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setText(textFilter);
        alert.setView(editText);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Get Filter
                textFilter = editText.getText().toString();

                // setup Filter
                updateDisplay(textFilter);
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }
//endregion Search

//region Edit Action
    private class EditAction implements ActionMode.Callback {

        /**
         * Inflates the ack and mask actions and removes those the restrictions disallow; returning
         * true starts the mode. Example: ack restricted and mask allowed leaves only mask.
         * onCreateOptionsMenu hides edit when both are restricted, so the mode does not open with
         * both removed.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.alarm_list_action, menu);

            // Remove Menu Item if necessary
            if (!_showBtnAck) {
                menu.removeItem(R.id.ack_item);
            }

            if (!_showBtnMask) {
                menu.removeItem(R.id.mask_item);
            }

            return true;
        }

        /**
         * Switches the table to multiple selection and reloads it so rows can be checked;
         * returning false tells the framework the menu was not changed.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            _tableView.setAllowsMultipleSelection(true);
            _tableView.reloadData();

            return false;
        }

        /**
         * Collects the alarms of the selected rows, skipping rows without one, as a list of ids
         * for ack or a map of toggled states for mask. A confirmation preference, off by default,
         * decides whether a Yes/No dialog comes first. mode.finish ends the action mode, which
         * runs onDestroyActionMode; choosing No keeps the mode and the selection.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean res = false;

            int id = item.getItemId();
            if (id == R.id.ack_item) {
                // build the list of ALARM ID
                final ArrayList<Integer> listAck = new ArrayList<>();

                // The data source maps each selected index path to its alarm.
                ArrayList<NSIndexPath> indexPathArray = _tableView.getIndexPathsForSelectedRows();
                for (NSIndexPath indexPath : indexPathArray) {
                    Alarm alarm = _dataSource.getAlarm(indexPath);
                    if (alarm != null) {
                        listAck.add(alarm.getId());
                    }
                }

                boolean confirm = false;

                // The confirmation preference is read only while attached to an activity;
                // otherwise confirm stays false.
                if (getActivity() != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                    // confirm ack
                    if (prefs != null) {
                        confirm = prefs.getBoolean(getResources().getString(R.string.alarm_confirmation_button_ack_key), false);
                    }
                }

                // With confirmation on, the ack and finish run only from Yes, and _siteId is read
                // when Yes is clicked.
                if (confirm) {
                    // create the dialog to confirm
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                    builder.setTitle(R.string.ack);
                    builder.setMessage(R.string.ack_alarms_confirmation);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Generic call
                            ackAlarmList(_siteId, listAck);

                            // Close ActionMode
                            mode.finish();

                            // Close dialog
                            dialog.dismiss();
                        }

                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }

                    });
                    AlertDialog confirmBox = builder.create();
                    confirmBox.show();
                } else {
                    // Generic call
                    ackAlarmList(_siteId, listAck);

                    // Close ActionMode
                    mode.finish();
                }

                res = true;
            } else if (id == R.id.mask_item) {
                // build the list of ALARM ID
                final HashMap<Integer, Boolean> maskMap = new HashMap<>();

                ArrayList<NSIndexPath> indexPathArray = _tableView.getIndexPathsForSelectedRows();
                for (NSIndexPath indexPath : indexPathArray) {
                    Alarm alarm = _dataSource.getAlarm(indexPath);
                    if (alarm != null) {
                        // Each alarm flips on its own. Example: masked alarm 12 and unmasked alarm
                        // 15 give {12=false, 15=true}.
                        maskMap.put(alarm.getId(), !alarm.isMasked());
                    }
                }

                // If no selected row has an alarm, no request is sent, no dialog appears and the
                // mode stays open, yet the method still returns true.
                if (maskMap.size() > 0) {
                    boolean confirm = false;

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                    // confirm mask
                    if (prefs != null) {
                        confirm = prefs.getBoolean(getResources().getString(R.string.alarm_confirmation_button_mask_key), false);
                    }

                    if (confirm) {
                        // create the dialog to confirm
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                        builder.setTitle(R.string.mask_unmask);
                        builder.setMessage(R.string.mask_unmask_confirmation);

                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Generic call
                                maskAlarmList(_siteId, maskMap);

                                // Close ActionMode
                                mode.finish();

                                // Close dialog
                                dialog.dismiss();
                            }

                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }

                        });
                        AlertDialog confirmBox = builder.create();
                        confirmBox.show();
                    } else {
                        // Generic call
                        maskAlarmList(_siteId, maskMap);

                        // Close ActionMode
                        mode.finish();
                    }
                }

                res = true;
            } else {
                Log.warn("Item unknown");
            }

            return res;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Back to single-tap mode so taps open details again; the reload redraws the rows
            // without selection.
            _tableView.setAllowsMultipleSelection(false);
            _tableView.reloadData();
        }
    }
//endregion Edit Action

//region OnAlertListener
    @Override
    public void onAlertEvent(Object sender, OnAlertEventEventArgs args) {
    }

    /**
     * Alert events, like onAlertEvent above and onServiceMessage below, do not affect this list
     * and are ignored.
     */
    @Override
    public void onAlertEventReset(Object sender, OnAlertEventEventArgs args) {
    }

    /**
     * Senders that are not a Site are ignored; each of the six alarm handlers below refreshes the
     * view through refreshView in the same way.
     */
    @Override
    public void onAlarm(Object sender, OnAlarmEventArgs args) {
        Log.debug("->onAlarm(" + sender + "," + args + ")");

        if (sender instanceof Site) {
            Site site = (Site) sender;

            // Refresh the view with the site
            refreshView(site);
        }

        Log.debug("<-onAlarm");
    }

    @Override
    public void onAlarmReset(Object sender, OnAlarmEventArgs args) {
        Log.debug("->onAlarmReset(" + sender + "," + args + ")");

        if (sender instanceof Site) {
            Site site = (Site) sender;

            // Refresh the view with the site
            refreshView(site);
        }

        Log.debug("<-onAlarmReset");
    }

    @Override
    public void onAlarmAck(Object sender, OnAlarmEventArgs args) {
        Log.debug("->onAlarmAck(" + sender + "," + args + ")");

        if (sender instanceof Site) {
            Site site = (Site) sender;

            // Refresh the view with the site
            refreshView(site);
        }

        Log.debug("<-onAlarmAck");
    }

    /**
     * Information alarms and their reset and ack variants are handled exactly like ordinary
     * alarms.
     */
    @Override
    public void onInformationAlarm(Object sender, OnAlarmEventArgs args) {
        Log.debug("->onInformationAlarm(" + sender + "," + args + ")");

        if (sender instanceof Site) {
            Site site = (Site) sender;

            // Refresh the view with the site
            refreshView(site);
        }

        Log.debug("<-onInformationAlarm");
    }

    @Override
    public void onInformationAlarmReset(Object sender, OnAlarmEventArgs args) {
        Log.debug("->onInformationAlarmReset(" + sender + "," + args + ")");

        if (sender instanceof Site) {
            Site site = (Site) sender;

            // Refresh the view with the site
            refreshView(site);
        }

        Log.debug("<-onInformationAlarmReset");
    }

    @Override
    public void onInformationAlarmAck(Object sender, OnAlarmEventArgs args) {
        Log.debug("->onInformationAlarmAck(" + sender + "," + args + ")");

        if (sender instanceof Site) {
            Site site = (Site) sender;

            // Refresh the view with the site
            refreshView(site);
        }

        Log.debug("<-onInformationAlarmAck");
    }

    @Override
    public void onServiceMessage(Object sender, OnServiceMessageEventArgs args) {
    }

    /**
     * Posts to the UI thread so the redraw runs there whichever thread delivers the event, and
     * skips when detached. Site id 0 redraws for any site's event; otherwise only the shown site
     * counts. Example: site 3 shown, an event from site 7 is ignored.
     */
    private void refreshView(final Site site) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Refresh the view with the site
                    if (_siteId == 0 || (site != null && site.getId() == _siteId)) {
                        // Init view
                        updateDisplay(textFilter);
                    }
                }
            });
        }
    }
//endregion OnAlertListener
}
