/*
 * Runs one step of a patrol screen. From the patrol, position, site id and interval in its
 * arguments, onCreateView builds one of two views: a list of every checkpoint (type 1), or a
 * single target checkpoint with a running countdown (type 2). For a type 2 NFC checkpoint, reader
 * mode is on between onResume and onPause. A scanned tag that matches the shown checkpoint raises
 * a Patrol alarm through the site and replaces this fragment with a new one at the next position.
 * onCreateView advances position past the shown checkpoint, so onTagDiscovered reads that
 * checkpoint at position - 1.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.content.ServiceConnection;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalveren.alert.mobile.sdk.entities.Beacon;
import com.zalveren.alert.mobile.sdk.entities.Location;
import com.zalveren.alert.mobile.sdk.entities.Patrol;
import com.zalveren.alert.mobile.sdk.entities.Patrol_Beacon;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;
import com.zalveren.alert.mobile.sdk.events.CreateAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.CreateAlarmCompleted;
import com.zalveren.alert.mobile.sdk.tasks.CreateAlarmAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.PatrolManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.zalveren.alert.mobile.v2.services.AlertSecurityServiceBinder;
import com.zalveren.alert.mobile.v2.services.IAlertSecurityService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PatrolStartFragment extends BaseFragment implements View.OnClickListener, NfcAdapter.ReaderCallback,  PatrolManager.OnSecurityManagerAlarmListener {

    private static final Logger Log = LogManager.getLogger(PatrolStartFragment.class);

    private static final int REQUEST_GET_PATROL = 1;
    private static final int REQUEST_GET_PATROLS = 2;

    private Patrol patrol;
    /**
     * For a type 2 patrol, after onCreateView this is one past the index of the shown checkpoint
     * in _sortedBeaconList.
     */
    private int position;
    private List<Patrol_Beacon> _sortedBeaconList;
    /**
     * Countdown length in seconds for a checkpoint other than the first; it stays 0 when the
     * interval argument is missing or not an Integer.
     */
    private int interval;
    /**
     * Interval in seconds of the shown checkpoint, handed to the next fragment as its interval
     * argument.
     */
    private int nextInterval;
    private long _siteId;
    private long _patrolId;


    private int _positionNextBeacon;

    private boolean _isServiceBinding;
    private ServiceConnection _serviceConnection;
    private IAlertSecurityService _service;
    private AlertSecurityServiceBinder mAlertSecurityServiceBinder;

    private NfcAdapter nfcAdapter;
    private static final int REQUEST_UPDATE_SCREEN = 1;
    private TextView textViewTimer;
    /**
     * Bound to the main looper, so the countdown runnable can update views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private long durationMillis;
    private CreateAlarmAsyncTask _createAlarmAsyncTask = null;


    public  PatrolStartFragment(){};

    /**
     * Stores the ids under TAB_SITE_ID and PATROL_ID, while onCreateView reads the keys patrol,
     * position, siteId and interval, which onTagDiscovered supplies.
     */
    public static PatrolStartFragment newInstance(long siteId, long patrolId) {
        PatrolStartFragment fragment = new PatrolStartFragment();

        Bundle args = new Bundle();

        args.putLong("TAB_SITE_ID", siteId);
        args.putLong("PATROL_ID", patrolId);

        fragment.setArguments(args);
        return fragment;
    }



    /**
     * Returns a sorted copy and leaves the input list unchanged. Start checkpoints go first, end
     * checkpoints last, and the rest follow ascending position. Example: A(position 3, start),
     * B(1), C(2, end), D(0) gives A, D, B, C.
     */
    public List<Patrol_Beacon> sortPatrolBeacons(List<Patrol_Beacon> _patrolBeacons) {
        List<Patrol_Beacon> sorted = new ArrayList<>(_patrolBeacons);
        sorted.sort(new Comparator<Patrol_Beacon>() {
            @Override
            public int compare(Patrol_Beacon a, Patrol_Beacon b) {
                if (a.getIsStart() && !b.getIsStart()) {
                    return -1;
                }
                else if (!a.getIsStart() && b.getIsStart()) {
                    return 1;
                }
                else if (a.getIsEnd() && !b.getIsEnd()) {
                    return 1;
                }
                else if (!a.getIsEnd() && b.getIsEnd()) {
                    return -1;
                }
                else {
                    // Reached only when both checkpoints share the same start and end flags.
                    return Integer.compare(a.getPosition(), b.getPosition());
                }
            }
        });
        return sorted;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

       // Location sources are started each time the view is created; createAlarm later asks
       // PatrolManager for the current location.
       PatrolManager.getInstance().startListeningGps();
       PatrolManager.getInstance().startListeningWifi();
       PatrolManager.getInstance().startListeningBluetooth();

        View fragmentView = null;

        if (args != null) {
            patrol = (Patrol) args.getSerializable("patrol");
            // These casts unbox directly, so the arguments must contain position and siteId; any
            // patrol type other than 1 or 2 leaves the returned view null.
            position = (int) args.getSerializable("position");
            _siteId = (long) args.getSerializable("siteId");

            Serializable intervalValue = args.getSerializable("interval");

            if(intervalValue != null && intervalValue instanceof Integer) {
                interval = (Integer) intervalValue;
            }

            if(patrol.getType() == 1) {
                fragmentView = inflater.inflate(R.layout.fragment_patrol_start_free, container, false);

                TextView textView = (TextView) fragmentView.findViewById(R.id.textView);

                TextView textView2 = (TextView) fragmentView.findViewById(R.id.textView2);

                _sortedBeaconList = sortPatrolBeacons(patrol.getPatrolsBeacons());
                String instrText = getString(R.string.head_for_beacon);

                textView.setText(instrText);

                StringBuilder stringBuilder = new StringBuilder();

                for(Patrol_Beacon item : _sortedBeaconList) {
                    // One checkpoint name per line, in the sorted patrol order.
                    stringBuilder.append(item.getBeacon().getName()).append("\n");
                }
                String patrolsBeacons = stringBuilder.toString();

                textView2.setText(patrolsBeacons);
            }
            else if(patrol.getType() == 2) {
                fragmentView = inflater.inflate(R.layout.fragment_patrol_start_restricted, container, false);

                TextView textView = (TextView) fragmentView.findViewById(R.id.textView);

                TextView textView2 = (TextView) fragmentView.findViewById(R.id.textView2);

                ImageView imageView = (ImageView) fragmentView.findViewById(R.id.imageView);
                textViewTimer = (TextView) fragmentView.findViewById(R.id.textViewTimer);

                Beacon beacon = null;
                Patrol_Beacon patrolBeacon = null;

                _sortedBeaconList = sortPatrolBeacons(patrol.getPatrolsBeacons());

                // Out-of-range positions include the value equal to the list size that follows a
                // scan of the last checkpoint.
                if(position >= 0 && position < _sortedBeaconList.size()) {
                    beacon = _sortedBeaconList.get(position).getBeacon();
                    patrolBeacon = _sortedBeaconList.get(position);
                }

                // Fall back to the first beacon when the position is out of range
                if(beacon == null && _sortedBeaconList.size() > 0){
                    position =0;
                    beacon = _sortedBeaconList.get(0).getBeacon();
                    patrolBeacon = _sortedBeaconList.get(position);
                }

                if (beacon != null) {
                    String beaconName = beacon.getName();

                    // Saved now so that a matching scan can pass this checkpoint's interval on to
                    // the next step.
                    nextInterval = patrolBeacon.getInterval();
                    // Intervals are in seconds. Example: getIntervalFirst() of 300 starts a 300000
                    // ms countdown; without a first interval the first checkpoint starts at zero,
                    // which shows as already due.
                    if(position ==0){

                        if(patrol.getHasIntervalFirst()) {
                            startCountdownTimer(patrol.getIntervalFirst() * 1000);
                        }
                        else{
                            startCountdownTimer(0);
                        }

                    }
                    else{
                        // interval is the previous checkpoint's nextInterval, received through the
                        // arguments.
                        startCountdownTimer(interval * 1000);
                    }


                    String type = beacon.getType();
                    if ("NFC".equals(type)) {
                        // This is the only place nfcAdapter is set, so reader mode is turned on
                        // only for an NFC checkpoint on a device that has NFC.
                        nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());

                        if (nfcAdapter == null) {
                            Toast.makeText(getContext(), R.string.NFC_not_available, Toast.LENGTH_SHORT).show();
                        } else {
                            String nfcIntruc = getString(R.string.NFC_bring_phone);
                            imageView.setImageResource(R.drawable.icon_nfc);
                            textView2.setText(nfcIntruc);
                            String headForThisBeacon = getString(R.string.head_for_this_beacon);
                            textView.setText(headForThisBeacon + " " + beaconName);
                        }
                    }
                }

                // Example: showing index 1 leaves position at 2, which a matching scan passes on
                // so the next fragment shows index 2.
                position++;
            }
        }
        return fragmentView;
    }

 /**
  * Each tick recomputes the time left from the wall clock at start, so late handler posts do not
  * add up to drift.
  */
 private void startCountdownTimer(long durationMillis) {

     this.durationMillis = durationMillis;

     // Clears any earlier timer runnable, so only one countdown ticks at a time.
     handler.removeCallbacksAndMessages(null);
     final long startTime = System.currentTimeMillis();

     // Refreshes the remaining time every second; shown in red once overdue
     handler.post(new Runnable() {
         @Override
         public void run() {
             long currentTime = System.currentTimeMillis();
             long elapsedTime = currentTime - startTime;
             long remainingTime = durationMillis - elapsedTime;

             // Dividing before abs truncates toward zero. Example: remaining -5500 ms gives 5
             // seconds, shown as -00:00:05; 3725000 ms gives 01:02:05.
             long remainingSeconds = Math.abs(remainingTime / 1000);

             long hours = remainingSeconds / 3600;
             long minutes = (remainingSeconds % 3600) / 60;
             long seconds = remainingSeconds % 60;

             String timeLeftFormatted;
             if (remainingTime >= 0) {
                 timeLeftFormatted = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
             } else {
                 timeLeftFormatted = String.format(Locale.getDefault(), "-%02d:%02d:%02d", hours, minutes, seconds);
             }

             // getString needs the fragment attached, so the text is refreshed only while it is
             // added.
             if(isAdded()) {
                 textViewTimer.setText(getString(R.string.time_left) + " " + timeLeftFormatted);
             }

             if (remainingTime < 0) {
                 textViewTimer.setTextColor(Color.RED);
             } else {
                 textViewTimer.setTextColor(Color.DKGRAY);
             }

             // Reposts itself each second until onDestroyView or the next startCountdownTimer
             // removes it.
             handler.postDelayed(this, 1000);
         }
     });
 }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onTagDiscovered(Tag tag) {

        try {
            // Blocks the thread that delivered the tag for a second before it is handled; an
            // interrupt is rethrown unchecked.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // Converter o ID da tag para uma string legível
        String tagId = byteArrayToHexString(tag.getId());
        // Only the beacon shown (position already points past it) counts; another tag is ignored.
        if (!tagId.equalsIgnoreCase(_sortedBeaconList.get(position - 1).getBeacon().getId())) {
            return;
        }

        // The alarm is sent with the current time, and the completion callback only drops the task
        // reference.
        createAlarm(AlarmType.Patrol,Calendar.getInstance(), new CreateAlarmCompleted() {
            @Override
            public void onCreateAlarmStarted(Object sender, AlarmType alarmType) {
            }

            @Override
            public void onCreateAlarmCompleted(Object sender, CreateAlarmAsyncCompletedEventArgs e) {
                _createAlarmAsyncTask = null;
            }
        });

        FragmentManager fragmentManager2 = requireActivity().getSupportFragmentManager();
        // This pops the top back-stack entry, which for a fragment placed by the transaction below
        // is its own entry. Stepping through checkpoints then keeps one entry instead of adding
        // one per scan.
        fragmentManager2.popBackStack();

        PatrolStartFragment fragment = new PatrolStartFragment();

        Bundle args = new Bundle();
        args.putSerializable("patrol", patrol);
        // position already points past the scanned checkpoint. After the last one it equals the
        // list size, and the next fragment falls back to index 0.
        args.putSerializable("position", position);
        args.putSerializable("siteId", _siteId);
        // The next countdown therefore lasts as long as the scanned checkpoint's interval.
        args.putSerializable("interval", nextInterval);
        fragment.setArguments(args);

        // The manager taken before the pop is used: once the main thread has run the pop, this
        // fragment has no activity any more.
        FragmentTransaction transaction = fragmentManager2.beginTransaction();
            transaction.replace(R.id.container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
    }

    // Função auxiliar para converter um array de bytes em uma string hexadecimal
    private String byteArrayToHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            hexString.append(String.format("%02X", b));
        }
        return hexString.toString();
    }


    /**
     * Does nothing when the fragment has no context. If the site is not found, no alarm is created
     * and onCompleted is not called.
     */
    protected void createAlarm(AlarmType alarmType, Calendar dateTime, CreateAlarmCompleted onCompleted) {
        Log.info("->createAlarm(" + alarmType + ", " + dateTime + ")");

        if (getContext() != null) {
            // The preference key is read from a string resource, and the device number is null
            // when the preference is unset.
            String _deviceNumber = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getContext().getResources().getString(R.string.device_number), null);

            try {
                Site site = SiteManager.getInstance().getSite(_siteId);
                if (site != null) {
                    Location location = PatrolManager.getInstance().getLocation(getContext());

                    // The wrapper logs each event and forwards it to onCompleted, passing the
                    // wrapper itself as sender.
                    CreateAlarmAsyncTask task = site.createAlarm(getContext(), _deviceNumber, alarmType, location, dateTime, new CreateAlarmCompleted() {
                        @Override
                        public void onCreateAlarmStarted(Object sender, AlarmType alarmType) {
                            Log.debug("->onCreateAlarmStarted(" + alarmType + ")");

                            if (onCompleted != null) {
                                onCompleted.onCreateAlarmStarted(this, alarmType);
                            }

                            Log.debug("<-onCreateAlarmStarted(" + alarmType + ")");
                        }

                        @Override
                        public void onCreateAlarmCompleted(Object sender, CreateAlarmAsyncCompletedEventArgs e) {
                            AlarmType alarmType = e.getAlarmType();
                            Log.debug("->onCreateAlarmCompleted(" + alarmType + ")");

                            if (onCompleted != null) {
                                onCompleted.onCreateAlarmCompleted(this, e);
                            }

                            Log.debug("<-onCreateAlarmCompleted(" + alarmType + ")");
                        }


                    }, null);

                    if (task != null) {
                        task.execute();
                    }
                }
            } catch (Exception ex) {
                // Any exception while looking up the site, location or task is logged and reported
                // as a completion tagged AlarmType.Patrol, whatever alarmType was requested.
                Log.error(ex);
                if (onCompleted != null) {
                    onCompleted.onCreateAlarmCompleted(this, new CreateAlarmAsyncCompletedEventArgs(AlarmType.Patrol, false, ex, false, null));
                }
            }
        }

        Log.info("<-createAlarm(" + alarmType + ")");
    }

    @Override
    public void onDestroyView() {
        // Stops the countdown, so the runnable no longer touches textViewTimer after the view is
        // gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (nfcAdapter != null) {
            // Reads NFC-A tags only and skips the NDEF check, so onTagDiscovered receives raw tags
            // while the fragment is resumed.
            nfcAdapter.enableReaderMode(getActivity(), this,
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                    null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (nfcAdapter != null) {
            // Turned off on pause, so scans reach this fragment only while it is in the
            // foreground.
            nfcAdapter.disableReaderMode(getActivity());
        }
    }

}
