/*
 * Shows a single alarm of a single site and lets the user acknowledge, mask or unmask, refresh,
 * share it, or disconnect the site. onCreateView reads the site and alarm ids from the arguments,
 * builds a grouped ATableView over an AlarmTableViewDataSource and registers for alert events,
 * which onDestroy unregisters. Each server action runs as an async task whose callback moves back
 * to the UI thread, reloads the table and rebuilds the options menu. A ConnectException or
 * LoginException turns into a connect or login request tagged with a request code and a Bundle.
 * onConnectCompleted and onLoginIsCompleted switch on those codes to replay the action. An alarm
 * that comes back as InactiveAck, or cannot be found, makes the fragment tell the user and pop the
 * back stack.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;
import com.zalveren.alert.mobile.sdk.events.AckAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.MaskAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlarmEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlertEventEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnServiceMessageEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.AckAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.MaskAlarmCompleted;
import com.zalveren.alert.mobile.sdk.tasks.AckAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.MaskAlarmAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.datasources.AlarmTableViewDataSource;
import com.zalveren.alert.mobile.v2.delegates.AlarmTableViewDelegate;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.interfaces.AlertListener;
import com.zalveren.alert.mobile.v2.managers.AlarmManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.jalvero.atableview.view.ATableView;

import java.io.InvalidObjectException;
import java.net.ConnectException;
import java.text.DateFormat;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements AlertListener so SiteManager can push alarm events here. Only the six alarm callbacks
 * act on them.
 */
public class AlarmDetailFragment extends BaseFragment implements AlertListener {

    private static final Logger Log = LogManager.getLogger(AlarmDetailFragment.class.getName());

    /**
     * Request codes passed to connect and login, and switched on again in onConnectCompleted and
     * onLoginIsCompleted, so they must stay distinct. The String beside each code is the Bundle
     * key holding that action's alarm id.
     */
    private static final int REQUEST_ACK_ALARM = 1;
    private static final String REQUEST_ACK_ALARM_ID = "REQUEST_ACK_ALARM_ID";

    private static final int REQUEST_MASK_ALARM = 2;
    private static final String REQUEST_MASK_ALARM_ID = "REQUEST_MASK_ALARM_ID";
    /**
     * Holds the mask state to set, not the current one. It is stored only on the mask path.
     */
    private static final String REQUEST_MASK_ALARM_MASKED = "REQUEST_MASK_ALARM_MASKED";

    private static final int REQUEST_GET_ALARM = 3;
    private static final String REQUEST_GET_ALARM_ID = "REQUEST_GET_ALARM_ID";

    /**
     * Created in onCreateView and reloaded by every callback that changes what the alarm looks
     * like. If the table setup throws, the exception is only logged and this stays null.
     */
    private ATableView _tableView;

    /**
     * Both ids are read from the arguments in onCreateView and default to 0 when absent. Every
     * event and refresh is compared against this pair, and the pair never changes afterwards.
     */
    private long _siteId;
    private int _alarmId;
    private AlarmTableViewDataSource _dataSource;
    /**
     * Restriction flags that stay true until onResume reads the preferences. onCreateOptionsMenu
     * removes the matching menu items when a flag is false.
     */
    private boolean _showBtnAck = true, _showBtnMask = true, _showBtnRefresh = true;

    /**
     * The two argument keys here must match the keys onCreateView reads. A mismatch silently
     * yields site 0 and alarm 0.
     */
    public static AlarmDetailFragment newInstance(long siteId, int alarmId) {
        final AlarmDetailFragment fragment = new AlarmDetailFragment();

        final Bundle args = new Bundle();
        args.putLong("TAB_SITE_ID", siteId);
        args.putInt("ALARM_DETAIL_ALARM_ID", alarmId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm_detail, container, false);
        // getArguments() is expected to be non-null, which newInstance guarantees. A fragment
        // created any other way without arguments would fail here, before the try block.
        _siteId = getArguments().getLong("TAB_SITE_ID", 0);
        _alarmId = getArguments().getInt("ALARM_DETAIL_ALARM_ID", 0);
        try {
            _tableView = new ATableView(ATableView.ATableViewStyle.Grouped, getActivity());

            // The data source and the delegate both receive the same ids, so the table shows the
            // alarm that the menu actions target.
            _dataSource = new AlarmTableViewDataSource(getActivity(), _siteId, _alarmId);
            _tableView.setDataSource(_dataSource);

            final AlarmTableViewDelegate delegate = new AlarmTableViewDelegate(getActivity(), _dataSource);
            _tableView.setDelegate(delegate);

            final FrameLayout layout = view.findViewById(R.id.content);
            layout.addView(_tableView);
        } catch (Exception ex) {
            Log.error(ex);
        }
        // The listener is registered here and removed in onDestroy, so events can reach this
        // fragment for its whole lifetime, even while the view is gone. refreshView guards against
        // that with its getActivity() check.
        SiteManager.getInstance().addOnAlertListener(this);
        return view;
    }

    /**
     * Reloads the restriction flags on each resume so that preference changes made elsewhere apply
     * the next time the menu is built.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (preferences != null) {
                // Every flag defaults to true, so a button is shown unless a restriction
                // preference explicitly disables it.
                _showBtnAck = preferences.getBoolean(getString(R.string.restrictions_alarms_button_ack_key), true);
                _showBtnMask = preferences.getBoolean(getString(R.string.restrictions_alarms_button_mask_key), true);
                _showBtnRefresh = preferences.getBoolean(getString(R.string.restrictions_alarms_button_refresh_key), true);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from piling up when the menu is rebuilt after
        // invalidateOptionsMenu.
        menu.clear();
        inflater.inflate(R.menu.alarm_detail, menu);
        try {
            // All visibility logic below runs only when the alarm is found. With no cached alarm,
            // the inflated menu stays as declared in the layout, and the restriction flags are not
            // applied.
            final Alarm alarm = AlarmManager.getInstance().getAlarm(_siteId, _alarmId);
            if (alarm != null) {
                /** Compruebo que opciones mostrar u ocultar */
                /** Ack Item */
                MenuItem item = menu.findItem(R.id.ack_item);
                if (item != null) {
                    // Ack is offered only for the two NoAck states, active or inactive. Already
                    // acknowledged alarms and any other state hide it. For example, ActiveNoAck
                    // shows the item and InactiveAck hides it.
                    switch (alarm.getAlarmState()) {
                        case ActiveAck:
                            item.setVisible(false);
                            break;
                        case ActiveNoAck:
                            item.setVisible(true);
                            break;
                        case InactiveAck:
                            item.setVisible(false);
                            break;
                        case InactiveNoAck:
                            item.setVisible(true);
                            break;
                        default:
                            item.setVisible(false);
                            break;
                    }
                }
                /** Mask Item */
                item = menu.findItem(R.id.mask_item);
                // The single mask item toggles its label from the cached masked flag. The handler
                // in onOptionsItemSelected sends the opposite of that flag.
                if (item != null) {
                    if (alarm.isMasked()) {
                        item.setTitle(R.string.btn_unmask);
                    } else {
                        item.setTitle(R.string.btn_mask);
                    }
                }
                // Removal comes after the title and visibility updates, so a restricted item is
                // dropped whatever state the alarm is in.
                if (!_showBtnAck) {
                    menu.removeItem(R.id.ack_item);
                }
                if (!_showBtnMask) {
                    menu.removeItem(R.id.mask_item);
                }
                if (!_showBtnRefresh) {
                    menu.removeItem(R.id.refresh_item);
                }
                /** Disconnect Item */
                item = menu.findItem(R.id.disconnect_item);
                // Disconnect is visible only when the site exists and reports being logged in. The
                // disconnect handler re-invalidates the menu so this check runs again.
                if (item != null) {
                    final Site site = SiteManager.getInstance().getSite(_siteId);
                    if (site != null) {
                        item.setVisible(site.isLogged());
                    } else {
                        item.setVisible(false);
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ack_item:
                try {
                    final Context context = getContext();
                    if (context != null) {
                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        // Confirmation is opt-in. Without the preference, or with null
                        // preferences, the ack is sent at once.
                        if (preferences != null ? preferences.getBoolean(getResources().getString(R.string.alarm_confirmation_button_ack_key), false) : false) {
                            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                            builder.setTitle(R.string.ack);
                            builder.setMessage(R.string.ack_alarm_confirmation);
                            // The positive button acknowledges using the fragment's own ids, not
                            // ids captured when the dialog opened. The negative button just
                            // cancels and sends nothing.
                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ackAlarm(_siteId, _alarmId);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.create().show();
                        } else {
                            ackAlarm(_siteId, _alarmId);
                        }
                    }
                } catch (Exception ex) {
                    Log.error(ex);
                }
                return true;
            case R.id.mask_item:
                try {
                    final Context context = getContext();
                    if (context != null) {
                        // Reads the alarm from the manager's cache. The mask target is computed
                        // from this snapshot, so a masked alarm gets a request with masked=false.
                        final Alarm alarm = AlarmManager.getInstance().getAlarm(_siteId, _alarmId);
                        // An alarm missing from the cache is treated as gone. The user sees the
                        // disappearance dialog and nothing is sent.
                        if (alarm == null) {
                            finishActivity();
                            return true;
                        }
                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        if (preferences != null ? preferences.getBoolean(getResources().getString(R.string.alarm_confirmation_button_mask_key), false) : false) {
                            final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                            // The dialog wording follows the current state. Masked alarms are
                            // asked about unmasking.
                            if (alarm.isMasked()) {
                                builder.setTitle(R.string.unmask);
                                builder.setMessage(R.string.unmask_confirmation);
                            } else {
                                builder.setTitle(R.string.mask);
                                builder.setMessage(R.string.mask_confirmation);
                            }
                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uses the alarm captured before the dialog opened. If the
                                    // alarm changes while the dialog is up, the toggle still
                                    // inverts the old value.
                                    maskAlarm(_siteId, alarm.getId(), !alarm.isMasked());
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.create().show();
                        } else {
                            maskAlarm(_siteId, alarm.getId(), !alarm.isMasked());
                        }
                    }
                } catch (Exception ex) {
                    Log.error(ex);
                }
                return true;
            case R.id.refresh_item:
                getAlarm(_siteId, _alarmId);
                return true;
            case R.id.share_item:
                shareAlarm(_siteId, _alarmId);
                return true;
            case R.id.disconnect_item:
                // Disconnect is followed by a menu rebuild so that the disconnect item's
                // visibility reflects the new login state.
                disconnect(_siteId);
                invalidateOptionsMenu();
                return true;
            default:
                // Unknown items fall through to the superclass after logging. All handled items
                // return true.
                Log.warn("Item unknown");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Mirrors the registration in onCreateView. Without it SiteManager would keep delivering
     * events to a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        SiteManager.getInstance().removeOnAlertListener(this);
        super.onDestroy();
    }

    /**
     * Replays the action that failed with ConnectException, using the siteId passed in, not
     * _siteId. For example, action 2 with an id of 7 and masked true calls maskAlarm(siteId, 7,
     * true). A null Bundle skips the replay, but super is still called.
     */
    @Override
    protected void onConnectCompleted(long siteId, int action, Bundle data) {
        if (data != null) {
            switch (action) {
                case REQUEST_ACK_ALARM:
                    // A missing key gives getInt's default of 0, so the replay would target alarm
                    // 0.
                    int id = data.getInt(REQUEST_ACK_ALARM_ID);
                    ackAlarm(siteId, id);
                    break;
                case REQUEST_MASK_ALARM:
                    id = data.getInt(REQUEST_MASK_ALARM_ID);
                    boolean masked = data.getBoolean(REQUEST_MASK_ALARM_MASKED);
                    maskAlarm(siteId, id, masked);
                    break;
                case REQUEST_GET_ALARM:
                    id = data.getInt(REQUEST_GET_ALARM_ID);
                    getAlarm(siteId, id);
                    break;
                default:
                    Log.warn("Request unknown");
                    break;
            }
        }
        super.onConnectCompleted(siteId, action, data);
    }

    /**
     * Same replay as onConnectCompleted, for actions that failed with LoginException. The two
     * switches must stay in step with the request codes.
     */
    @Override
    protected void onLoginIsCompleted(long siteId, int action, Bundle data) {
        if (data != null) {
            switch (action) {
                case REQUEST_ACK_ALARM:
                    int id = data.getInt(REQUEST_ACK_ALARM_ID);
                    ackAlarm(siteId, id);
                    break;
                case REQUEST_MASK_ALARM:
                    id = data.getInt(REQUEST_MASK_ALARM_ID);
                    boolean masked = data.getBoolean(REQUEST_MASK_ALARM_MASKED);
                    maskAlarm(siteId, id, masked);
                    break;
                case REQUEST_GET_ALARM:
                    id = data.getInt(REQUEST_GET_ALARM_ID);
                    getAlarm(siteId, id);
                    break;
                default:
                    Log.warn("Request unknown");
                    break;
            }
        }
        super.onLoginIsCompleted(siteId, action, data);
    }


    /**
     * The superclass handles its part first. The alarm is then fetched again only when the refresh
     * is for this fragment's site, and other sites are ignored.
     */
    @Override
    public void refreshData(long siteId) {
        super.refreshData(siteId);
        // Comprueno si me están refrescando a mí
        if (siteId == _siteId) {
            // Reconecto con el servicio para obtener datos actualizados del servidor
            getAlarm(_siteId, _alarmId);
        }
    }

    /**
     * Builds a plain-text summary of the cached alarm and hands it to any app that accepts
     * ACTION_SEND. A missing alarm does nothing, and any exception is only logged.
     */
    public void shareAlarm(long siteId, int alarmId) {
        try {
            final Alarm alarm = AlarmManager.getInstance().getAlarm(siteId, alarmId);
            if (alarm != null) {
                StringBuilder builder = new StringBuilder();
                // Dates use a SHORT date and a MEDIUM time in the default locale. Lines whose
                // value is null are left out entirely.
                if (alarm.getAlarmTime() != null) {
                    builder.append(getResources().getString(R.string.alarm_time) + ": " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(alarm.getAlarmTime().getTime()) + "\n");
                }
                // Masked overrides the alarm state. InactiveAck leaves state null, so the State
                // line is omitted. For example, a masked ActiveNoAck alarm prints the masked text,
                // and an unmasked InactiveAck alarm prints no State line.
                String state = null;
                if (alarm.isMasked()) {
                    state = getResources().getString(R.string.str_masked);
                } else {
                    switch (alarm.getAlarmState()) {
                        case ActiveAck:
                            state = getResources().getString(R.string.str_active_ack);
                            break;
                        case ActiveNoAck:
                            state = getResources().getString(R.string.str_active_no_ack);
                            break;
                        case InactiveAck:
                            break;
                        case InactiveNoAck:
                            state = getResources().getString(R.string.str_inactive_no_ack);
                            break;
                        default:
                            Log.warn("State unknown");
                            break;
                    }
                }
                if (state != null) {
                    builder.append(getResources().getString(R.string.state) + ": " + state + "\n");
                }
                // Priority and message are written unconditionally, so a null message appears as
                // the text "null".
                builder.append(getResources().getString(R.string.priority) + ": " + alarm.getPriority() + "\n");
                // Value and ack user are skipped when null or empty, which avoids lines that end
                // in ": ".
                if (alarm.getValue() != null && !alarm.getValue().equals("")) {
                    builder.append(getResources().getString(R.string.value) + ": " + alarm.getValue() + "\n");
                }
                // The blank lines set the message apart from the header fields and the ack and
                // reset details.
                builder.append("\n");
                builder.append(getResources().getString(R.string.message) + ": " + alarm.getMessage() + "\n");
                builder.append("\n");
                if (alarm.getAckTime() != null) {
                    builder.append(getResources().getString(R.string.ack_time) + ": " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(alarm.getAckTime().getTime()) + "\n");
                }
                if (alarm.getAckUser() != null && !alarm.getAckUser().equals("")) {
                    builder.append(getResources().getString(R.string.ack_by) + ": " + alarm.getAckUser() + "\n");
                }
                if (alarm.getResetTime() != null) {
                    builder.append(getResources().getString(R.string.reset_time) + ": " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(alarm.getResetTime().getTime()) + "\n");
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
                intent.setType("text/plain");
                // Starts the send intent directly, without a chooser. If no app handles it, the
                // exception is caught and logged below.
                startActivity(intent);
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    /**
     * Acknowledges alarmId on siteId through the site's async task. An unknown site does nothing
     * here, unlike getAlarm, which reports it. Connection and login failures are deferred to
     * connect or login with the id in a Bundle.
     */
    private void ackAlarm(final long siteId, final int alarmId) {
        try {
            final Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null) {
                // The task may come back null, and only a non-null task is executed. The
                // completion callback may run off the UI thread, which is why it posts to
                // runOnUiThread.
                final AckAlarmAsyncTask task = site.ackAlarmAsync(getActivity(), alarmId, new AckAlarmCompleted() {
                    @Override
                    public void onAckAlarmCompleted(Object sender, final AckAlarmAsyncCompletedEventArgs e) {
                        // If the fragment has lost its activity by the time the result arrives,
                        // the result is dropped without any UI update.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Outcomes are, in order, an error shown to the user, an alarm
                                    // now InactiveAck that closes the view, any other alarm that
                                    // reloads the table, and no alarm at all that is treated as
                                    // gone. A null event only rebuilds the menu.
                                    if (e != null) {
                                        if (e.getError() != null) {
                                            showError(e.getError());
                                        } else if (e.getAlarm() != null) {
                                            if (e.getAlarm().getAlarmState() == AlarmState.InactiveAck) {
                                                finishActivity();
                                            } else {
                                                _tableView.reloadData();
                                            }
                                        } else {
                                            finishActivity();
                                        }
                                    }
                                    // Runs after every outcome so the ack and mask items reflect
                                    // the alarm's new state.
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
            // Saves the id so that onConnectCompleted can replay this ack with REQUEST_ACK_ALARM
            // once the connection is up.
            final Bundle data = new Bundle();
            data.putInt(REQUEST_ACK_ALARM_ID, alarmId);
            connect(siteId, REQUEST_ACK_ALARM, data);
        } catch (LoginException ex) {
            final Bundle data = new Bundle();
            data.putInt(REQUEST_ACK_ALARM_ID, alarmId);
            login(siteId, REQUEST_ACK_ALARM, data);
        } catch (Exception ex) {
            // Any other failure is both logged and shown, and no retry is scheduled.
            Log.error(ex);
            showError(ex);
        }
    }

    /**
     * Public so that refreshData and the refresh menu item can fetch the latest server copy. The
     * completion handling matches ackAlarm, so a fetched InactiveAck or missing alarm closes the
     * view.
     */
    public void getAlarm(final long siteId, final int alarmId) {
        try {
            final Site site = SiteManager.getInstance().getSite(siteId);
            // Unlike ackAlarm and maskAlarm, an unknown site is reported to the user instead of
            // being ignored.
            if (site == null) {
                showNoSiteSelected();
            } else {
                final GetAlarmAsyncTask task = site.getAlarmAsync(getActivity(), alarmId, new GetAlarmCompleted() {
                    @Override
                    public void onGetAlarmCompleted(Object sender, final GetAlarmAsyncCompletedEventArgs e) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (e != null) {
                                        if (e.getError() != null) {
                                            showError(e.getError());
                                        } else if (e.getAlarm() != null) {
                                            if (e.getAlarm().getAlarmState() == AlarmState.InactiveAck) {
                                                finishActivity();
                                            } else {
                                                _tableView.reloadData();
                                            }
                                        } else {
                                            finishActivity();
                                        }
                                    }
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
            // Stores the id under the get-alarm key. onConnectCompleted and onLoginIsCompleted
            // read it back for REQUEST_GET_ALARM.
            final Bundle data = new Bundle();
            data.putInt(REQUEST_GET_ALARM_ID, alarmId);
            connect(siteId, REQUEST_GET_ALARM, data);
        } catch (LoginException ex) {
            final Bundle data = new Bundle();
            data.putInt(REQUEST_GET_ALARM_ID, alarmId);
            login(siteId, REQUEST_GET_ALARM, data);
        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }
    }

    /**
     * Sends the requested masked state for alarmId. The completion handler identifies the site
     * from the callback's sender, not from siteId.
     */
    private void maskAlarm(final long siteId, final int alarmId, final boolean masked) {
        try {
            final Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null) {
                // Parameters are final because the anonymous callbacks capture them.
                final MaskAlarmAsyncTask task = site.maskAlarmAsync(getActivity(), alarmId, masked, new MaskAlarmCompleted() {
                    @Override
                    public void onMaskAlarmCompleted(final Object sender, final MaskAlarmAsyncCompletedEventArgs e) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The result is applied only when the sender is a Site.
                                    // Otherwise only the menu is rebuilt.
                                    if (sender instanceof Site) {
                                        final Site site = (Site) sender;
                                        if (e != null) {
                                            if (e.getError() != null) {
                                                showError(e.getError());
                                            } else {
                                                try {
                                                    // The mask result carries the alarm id but no alarm,
                                                    // so the cached alarm is looked up. An InactiveAck
                                                    // alarm closes the view. Otherwise the cached copy
                                                    // gets the masked flag from the result before the
                                                    // table reloads.
                                                    final Alarm alarm = AlarmManager.getInstance().getAlarm(site.getId(), e.getAlarmId());
                                                    if (alarm != null && alarm.getAlarmState() == AlarmState.InactiveAck) {
                                                        finishActivity();
                                                    } else if (alarm != null) {
                                                        // Updates the cache directly so the table and the
                                                        // menu title show the new state without another
                                                        // fetch.
                                                        alarm.setMasked(e.isMasked());
                                                        _tableView.reloadData();
                                                    }
                                                } catch (InvalidObjectException | IllegalArgumentException ex) {
                                                    // Lookup failures from the manager are logged only.
                                                    // The menu is still rebuilt below.
                                                    Log.error(ex);
                                                }
                                            }
                                        }
                                    }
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
            // Stores both the id and the requested state, so the replay sends the same masked
            // value and does not toggle again.
            final Bundle data = new Bundle();
            data.putInt(REQUEST_MASK_ALARM_ID, alarmId);
            data.putBoolean(REQUEST_MASK_ALARM_MASKED, masked);
            connect(siteId, REQUEST_MASK_ALARM, data);
        } catch (LoginException ex) {
            final Bundle data = new Bundle();
            data.putInt(REQUEST_MASK_ALARM_ID, alarmId);
            data.putBoolean(REQUEST_MASK_ALARM_MASKED, masked);
            login(siteId, REQUEST_MASK_ALARM, data);
        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }
    }

    /**
     * Despite its name, it only shows a cancelable information dialog. The fragment is popped from
     * the back stack only when the user taps OK.
     */
    private void finishActivity() {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        // Dismissing the dialog by back or an outside tap leaves the fragment in place, showing
        // the stale alarm.
        builder.setCancelable(true);
        builder.setTitle(R.string.info);
        builder.setMessage(R.string.str_alarm_dissapear);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() != null) {
                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    // With an empty back stack, OK closes the dialog and nothing else happens.
                    if(manager.getBackStackEntryCount() > 0) {
                        manager.popBackStack();
                    }
                }
            }
        });
        builder.create().show();
    }

    /**
     * Each of the six alarm callbacks hands Site senders to refreshView, which filters by site and
     * alarm id. Senders of any other type are ignored.
     */
    @Override
    public void onAlarm(Object sender, OnAlarmEventArgs e) {
        Log.debug("->onAlarm(" + sender + "," + e + ")");
        if (sender instanceof Site) {
            refreshView((Site) sender, e.getAlarm());
        }
        Log.debug("<-onAlarm");
    }

    @Override
    public void onAlarmReset(Object sender, OnAlarmEventArgs e) {
        Log.debug("->onAlarmReset(" + sender + "," + e + ")");
        if (sender instanceof Site) {
            refreshView((Site) sender, e.getAlarm());
        }
        Log.debug("<-onAlarmReset");
    }

    @Override
    public void onAlarmAck(Object sender, OnAlarmEventArgs e) {
        Log.debug("->onAlarmAck(" + sender + "," + e + ")");
        if (sender instanceof Site) {
            refreshView((Site) sender, e.getAlarm());
        }
        Log.debug("<-onAlarmAck");
    }

    @Override
    public void onInformationAlarm(Object sender, OnAlarmEventArgs e) {
        Log.debug("->onInformationAlarm(" + sender + "," + e + ")");
        if (sender instanceof Site) {
            refreshView((Site) sender, e.getAlarm());
        }
        Log.debug("<-onInformationAlarm");
    }

    @Override
    public void onInformationAlarmReset(Object sender, OnAlarmEventArgs e) {
        Log.debug("->onInformationAlarmReset(" + sender + "," + e + ")");
        if (sender instanceof Site) {
            refreshView((Site) sender, e.getAlarm());
        }
        Log.debug("<-onInformationAlarmReset");
    }

    @Override
    public void onInformationAlarmAck(Object sender, OnAlarmEventArgs e) {
        Log.debug("->onInformationAlarmAck(" + sender + "," + e + ")");
        if (sender instanceof Site) {
            refreshView((Site) sender, e.getAlarm());
        }
        Log.debug("<-onInformationAlarmAck");
    }

    /**
     * Alert events and service messages do not affect a single alarm's detail view, so these
     * handlers do nothing.
     */
    @Override
    public void onAlertEvent(Object sender, OnAlertEventEventArgs e) {}

    @Override
    public void onAlertEventReset(Object sender, OnAlertEventEventArgs e) {}

    @Override
    public void onServiceMessage(Object sender, OnServiceMessageEventArgs e) {}

    /**
     * Events can arrive off the UI thread, so the work is posted to it. Events are skipped once
     * the fragment has no activity.
     */
    private void refreshView(final Site site, final Alarm alarm) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Acts only on events for this fragment's site and alarm. For example, an
                    // event for alarm 12 on this site is ignored while alarm 7 is shown.
                    if (site != null && site.getId() == _siteId) {
                        if (alarm != null && alarm.getId() == _alarmId) {
                            try {
                                _tableView.reloadData();
                                // The table is reloaded before the check, so the final state is
                                // displayed behind the disappearance dialog that an InactiveAck
                                // alarm brings up.
                                if (alarm != null && alarm.getAlarmState() == AlarmState.InactiveAck) {
                                    finishActivity();
                                }
                            } catch (Exception ex) {
                                Log.error(ex);
                            }
                        }
                    }
                }
            });
        }
    }

}
