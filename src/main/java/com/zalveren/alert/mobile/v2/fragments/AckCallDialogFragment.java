/*
 * Shows a dialog for an incoming alarm call from one site and server, where the user can
 * acknowledge alarms, decline the call or dismiss it. newInstance packs the site id, server id and
 * a first alarm into the arguments, and onCreateView reads them back. The hosting activity, cast
 * to AckCallDialogCallbacks in onAttach, receives each user decision. addOrUpdateAlarm and
 * removeAlarm change the shared alarm list on the UI thread and refresh the adapter. Once no alarm
 * is active and unacknowledged, they broadcast a request to stop the sound loop and vibration.
 * Destroying the view also clears the list and stops the sound.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.adapters.AlarmListAdapter;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.zalveren.alert.mobile.v2.receivers.StopSoundReceiver;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AckCallDialogFragment extends DialogFragment {

    private final Logger Log = LogManager.getLogger(AckCallDialogFragment.class);

    /**
     * Keys under which newInstance stores its arguments and onCreateView reads them back.
     */
    private static final String SITE_ID = "BUNDLE_SITE_ID";
    private static final String SERVER_ID = "BUNDLE_SERVER_ID";
    private static final String ALARM = "BUNDLE_ALARM";
    private long _siteId;
    private long _serverId;
    /**
     * Alarms shown in the dialog. The list starts empty, receives at most the argument alarm in
     * onCreateView, then changes only through addOrUpdateAlarm and removeAlarm.
     */
    private final ArrayList<Alarm> _alarms = new ArrayList<>();
    private AlarmListAdapter _lvAlarmsAdapter;
    /**
     * Set in onAttach and cleared in onDetach; the click, cancel and removal handlers all
     * dereference it.
     */
    private AckCallDialogCallbacks mCallbacks;

    /**
     * The alarm is stored serialized and may be null, in which case the dialog opens with an empty
     * list.
     */
    public static AckCallDialogFragment newInstance(long siteId, long serverId, Alarm alarm) {
        final AckCallDialogFragment fragment = new AckCallDialogFragment();
        final Bundle args = new Bundle();
        args.putLong(SITE_ID, siteId);
        args.putLong(SERVER_ID, serverId);
        args.putSerializable(ALARM, alarm);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement the callbacks; a failed cast is rethrown with a
            // message naming the required interface.
            mCallbacks = (AckCallDialogCallbacks) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException("Activity must implement AckCallDialogCallbacks.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.trace("->onCreateView(" + inflater + ", " + container + ", " + savedInstanceState + ")");
        final View view = inflater.inflate(R.layout.fragment_ack_call, container);
        final ListView lvAlarms = (ListView) view.findViewById(R.id.lv_alarms);
        final Button btnAck = (Button) view.findViewById(R.id.btn_ack);
        final Button btnUnack = (Button) view.findViewById(R.id.btn_unack);

        try {
            // These reads need the bundle from newInstance. If it is absent, the outer catch logs
            // the failure and the view is returned without its adapter or button handlers.
            _siteId = getArguments().getLong(SITE_ID);
            _serverId = getArguments().getLong(SERVER_ID);
            final Alarm alarm = (Alarm) getArguments().getSerializable(ALARM);

            try {
                // When SiteManager knows the id, the title is the alarm category followed by the
                // site name in parentheses; otherwise it is the category alone. A failure here is
                // only logged and setup continues.
                final Site site = SiteManager.getInstance().getSite(_siteId);
                if (site != null) {
                    getDialog().setTitle(String.format("%s (%s)", getResources().getString(R.string.pref_cat_alarm), site.getName()));
                } else {
                    getDialog().setTitle(R.string.pref_cat_alarm);
                }

                if (alarm != null) {
                    _alarms.add(alarm);
                }
            } catch (Exception ex) {
                Log.error(ex);
            }

            // The adapter is kept in a field because the ack button and both update methods use it
            // later.
            lvAlarms.setAdapter(_lvAlarmsAdapter = new AlarmListAdapter(getActivity(), _alarms));

            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // If the accept-call-ack preference is on, the ack button gets the acknowledge label.
            // The decline button stays visible unless the deny restriction preference is
            // explicitly false, since it defaults to true.
            if (sharedPref != null) {
                if (sharedPref.getBoolean(getResources().getString(R.string.accept_call_ack_alarm), false))
                    btnAck.setText(R.string.btn_ack);

                btnUnack.setVisibility(sharedPref.getBoolean(getResources().getString(R.string.restrictions_call_button_deny_key), true) ? View.VISIBLE : View.GONE);
            }

            btnAck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Collects the ids of the alarms the adapter marks for acknowledgement. The
                    // list may be empty and is handed to the host as is.
                    final ArrayList<Integer> alarmListToAck = new ArrayList<>();
                    for (Alarm alarm : _lvAlarmsAdapter.getAlarmListToAck()) {
                        alarmListToAck.add(alarm.getId());
                    }
                    mCallbacks.onAckCall(_siteId, _serverId, alarmListToAck);
                }
            });

            btnUnack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallbacks.onUnAckCall(_siteId, _serverId);
                }
            });

            // Cancelling the dialog, for example with the back key, counts as ignoring the call.
            // Touches outside the dialog are disabled below so that they cannot cancel it.
            getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mCallbacks.onIgnoreCall(_siteId, _serverId);
                }
            });

            getDialog().setCanceledOnTouchOutside(false);
        } catch (java.lang.Exception ex) {
            Log.error(ex);
        }

        Log.trace("<-onCreateView return " + view);
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        Log.trace("->onDestroyView()");

        // Clearing prevents a recreated view from appending the argument alarm to stale entries,
        // which would otherwise show it twice.
        try {
            // Clear alarm list
            _alarms.clear();
            // Cancel sound and vibration
            cancelSoundLoopAndVibration();
        } catch (Exception ex) {
            Log.error(ex);
        }

        super.onDestroyView();
        Log.trace("<-onDestroyView");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        mCallbacks = null;
        super.onDetach();
    }

    /**
     * Cancel sound loop and vibration.
     */
    private void cancelSoundLoopAndVibration() {
        Log.info("->cancelSoundLoopAndVibration()");

        try {
            // Stop Sound Loop and vibration
            Intent receiverIntent = new Intent(getActivity(), StopSoundReceiver.class);
            receiverIntent.setAction("STOP_SOUND_LOOP_AND_VIBRATION");
            getActivity().sendBroadcast(receiverIntent);
        } catch (Exception ex) {
            Log.error(ex);
        }

        Log.info("<-cancelSoundLoopAndVibration");
    }

    /**
     * Check if the list of alarm contains active no ack alarms
     *
     * @return true are the list contains active no ack alarms
     */
    private boolean containsAlarmActiveNoAck() {
        Log.debug("->containsAlarmActiveNoAck()");
        // Returns true at the first ActiveNoAck alarm. An empty list yields false, so emptying the
        // list also stops the sound.
        boolean result = false;

        if (_alarms != null && _alarms.size() > 0) {
            for (Alarm alarm : _alarms) {
                if (alarm.getAlarmState() == AlarmState.ActiveNoAck) {
                    result = true;
                    break;
                }
            }
        }

        Log.debug("<-containsAlarmActiveNoAck return " + result);
        return result;
    }

    /**
     * Add or update alarm
     *
     * @param alarm Alarm to add or update
     */
    public void addOrUpdateAlarm(final Alarm alarm) {
        Log.trace("->addOrUpdateAlarm(" + alarm + ")");

        // While the fragment is detached, the update is dropped without any error.
        if (getActivity() != null) {

            // Work is posted to the UI thread so that the list and its adapter are only changed
            // there.
            getActivity().runOnUiThread(() -> {
                if (alarm != null) {
                    try {
                        synchronized (_alarms) {
                            // Search alarm index
                            int alarmIndex = -1;
                            // Alarms are matched by id: a known id is replaced in place, and a new
                            // one is inserted at the top. For example, ids [5,3] plus alarm 7 give
                            // [7,5,3], while another alarm 3 replaces index 1.
                            for (int i = 0; i < _alarms.size(); i++) {
                                if (_alarms.get(i).getId() == alarm.getId()) {
                                    alarmIndex = i;
                                    break;
                                }
                            }

                            // Add or replace alarm
                            if (alarmIndex >= 0) {
                                _alarms.set(alarmIndex, alarm);
                            } else {
                                _alarms.add(0, alarm);
                            }
                        }

                        // Refresh the Alarm List
                        _lvAlarmsAdapter.notifyDataSetChanged();

                        // Cancel sound and vibration if there is not active no ack alarm
                        if (!containsAlarmActiveNoAck()) {
                            cancelSoundLoopAndVibration();
                        }
                    } catch (Exception ex) {
                        Log.error(ex);
                    }
                }
            });
        }

        Log.trace("<-addOrUpdateAlarm");
    }

    /**
     * Remove alarm by alarm id
     *
     * @param alarmId Alarm id
     */
    public void removeAlarm(int alarmId) {
        Log.trace("->removeAlarm(" + alarmId + ")");

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Remove alarm from internal list
                        for (Alarm alarm : _alarms) {
                            // Breaking right after the removal stops the for-each from continuing
                            // over a modified list, which would throw
                            // ConcurrentModificationException. An unknown id leaves the list
                            // unchanged.
                            if (alarm.getId() == alarmId) {
                                _alarms.remove(alarm);
                                break;
                            }
                        }

                        // Refresh the Alarm List
                        _lvAlarmsAdapter.notifyDataSetChanged();

                        // Ignore call if there is not any alarm to display
                        if (_alarms.size() == 0) {
                            // The host then handles the emptied dialog exactly as it would a user
                            // cancel.
                            mCallbacks.onIgnoreCall(_siteId, _serverId);
                        }

                        // Cancel sound and vibration if there is not active no ack alarm
                        if (!containsAlarmActiveNoAck()) {
                            cancelSoundLoopAndVibration();
                        }
                    } catch (Exception ex) {
                        Log.error(ex);
                    }
                }
            });
        }

        Log.trace("<-removeAlarm");
    }

    /**
     * Implemented by the host activity. Each method receives the site and server ids the dialog
     * was created with, and onAckCall also receives the ids of the selected alarms.
     */
    public interface AckCallDialogCallbacks {
        void onAckCall(final long siteId, final long serverId, final ArrayList<Integer> alarmList);

        void onUnAckCall(final long siteId, final long serverId);

        void onIgnoreCall(final long siteId, final long serverId);
    }
}
