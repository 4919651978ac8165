/*
 * Runs the security tab, with four toggle buttons for the voluntary, immobility, verticality and
 * watchdog alarms of one site, and progress bars and mm:ss countdowns for the three timed ones.
 * Every action goes through the AppSecurityManager singleton. onActivityCreated wires the buttons
 * and starts the permission check, which ends in Launch directly, through the background-location
 * check or through the permission launcher callback. onResume also calls Launch. Launch reads
 * preferences and restriction flags into fields, registers this fragment as a listener and sets
 * each button from the manager's current state. Stopping a restricted alarm goes through a
 * code-entry activity whose result is compared with the stored code, and timer and state callbacks
 * for other site ids are ignored.
 */
package com.zalveren.alert.mobile.v2.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.activities.RestrictionCodeActivity;
import com.zalveren.alert.mobile.v2.managers.AppSecurityManager;
import com.zalveren.alert.mobile.v2.managers.BatteryManager;
import com.zalveren.alert.mobile.v2.timers.OnSecurityTimerListener;
import com.zalveren.alert.mobile.v2.timers.SecurityTimerState;
import com.zalveren.alert.mobile.v2.widgets.TimePicker;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The fragment is its own click and long-click listener for all four buttons, the target of the
 * watchdog time picker, and a listener for both security-manager timer and alarm events. Because
 * of this, the same instance is registered and unregistered with the manager across the lifecycle
 * methods.
 */
public class SecurityFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener, TimePickerDialogFragment.OnTimeSetListener, OnSecurityTimerListener, AppSecurityManager.OnSecurityManagerAlarmListener {

    private final Logger Log = LogManager.getLogger(SecurityFragment.class);
    /**
     * The site that every manager call and every callback filter uses. It stays 0 until Launch
     * sets it from getSelectedSiteId, so callbacks that arrive earlier only match a site whose id
     * is 0.
     */
    private long _siteId;

    // Permission Request Code
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_BACKGROUND_PERMISSIONS = 2;
    /**
     * Passed to startActivityForResult in checkAutorizationCode and matched in onActivityResult to
     * recognise the result of the code entry.
     */
    private static final int REQUEST_RESTRICTION_CODE = 3;

    // Immobility
    private int _timeBeforeSendImmobilityAlarm = 60;

    // Verticality
    private int _timeBeforeSendVerticalityAlarm = 60;

    /**
     * Read from preferences in Launch. When true, onPause keeps the Bluetooth, Wi-Fi and GPS
     * listening running and onResume skips its conditional start of them.
     */
    private boolean _alarmOnOutgoingCall = false;

    /**
     * When true, checking the watchdog starts it at once with _defaultTime and _watchdogAuto,
     * without the time picker.
     */
    private boolean _useDefaultParam = false;
    /**
     * Watchdog duration in seconds for the default-parameter path. It is 60 until Launch reads the
     * preference, and 60 is also the fallback when that preference is missing.
     */
    private int _defaultTime = 60;
    private boolean _watchdogAuto = true;

    /**
     * Enable restrictions read in Launch, each with a fallback of true. A false value disables the
     * matching button and shows the disabled text in its label.
     */
    private boolean _autorizeEnableVol = true;
    private boolean _autorizeEnableImmo = true;
    private boolean _autorizeEnableVert = true;
    private boolean _autorizeEnableWatch = true;

    /**
     * Disable restrictions. When one is false, unchecking the matching button puts it back to
     * checked and asks for the restriction code instead of stopping the alarm.
     */
    private boolean _autorizeDisableImmo = true;
    private boolean _autorizeDisableVert = true;
    private boolean _autorizeDisableWatch = true;

    /**
     * The expected restriction code, with -1 meaning none is stored. With -1,
     * checkAutorizationCode opens nothing, so the button stays checked.
     */
    private int _restrictionCode;
    /**
     * Intent extra key that carries AlarmType.getValue() to the code activity and that
     * onActivityResult reads back from the result intent.
     */
    public static final String RESTRICTION_ALARM_TYPE = "RESTRICTION_ALARM_TYPE";

    // Controls
    private ToggleButton _btnVerticality;
    /**
     * Each timed alarm has a toggle, a bar that fills as its countdown runs and a mm:ss label. The
     * _txtProgress labels show the sending, disabled or unavailable text, and voluntary has only
     * its toggle and that label.
     */
    private ProgressBar _pgbVerticality;
    private TextView _txtVerticality;
    private TextView _txtProgressVert;

    private ToggleButton _btnImmobility;
    private ProgressBar _pgbImmobility;
    private TextView _txtImmobility;
    private TextView _txtProgressImo;

    private ToggleButton _btnWatchdog;
    private ProgressBar _pgbWatchdog;
    private TextView _txtWatchdog;
    private TextView _txtProgressWatchdog;

    private ToggleButton _btnVolontary;
    private TextView _txtProgressVol;

    // Permission dialog
    private boolean isAlertDialogShown = false;

    /**
     * The view is inflated without being attached. The controls are looked up later in
     * onActivityCreated through getView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_security, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so getView() is non-null for all the lookups below.
        super.onActivityCreated(savedInstanceState);

        ((TextView)getView().findViewById(R.id.list_header)).setText(R.string.tab_security);

        _btnVolontary = (ToggleButton) getView().findViewById(R.id.btn_alarm_volontary);
        _btnVolontary.setOnClickListener(this);
        _btnVolontary.setOnLongClickListener(this);
        _txtProgressVol = (TextView) getView().findViewById(R.id.txtProgressVol);

        _btnImmobility = (ToggleButton) getView().findViewById(R.id.btn_alarm_immobility);
        // Selected marks an alarm that is sending or in alarm (see setButtonState), and both click
        // handlers branch on it. It starts cleared.
        _btnImmobility.setSelected(false);
        _pgbImmobility = (ProgressBar) getView().findViewById(R.id.progressBarImmo);
        _txtImmobility = (TextView) getView().findViewById(R.id.txtTimerImmobility);
        _txtProgressImo = (TextView) getView().findViewById(R.id.txtProgressImo);

        _btnVerticality = (ToggleButton) getView().findViewById(R.id.btn_alarm_verticality);
        _btnVerticality.setSelected(false);
        _pgbVerticality = (ProgressBar) getView().findViewById(R.id.progressBarVert);
        _txtVerticality = (TextView) getView().findViewById(R.id.txtTimerVert);
        _txtProgressVert = (TextView) getView().findViewById(R.id.txtProgressVert);

        _btnWatchdog = (ToggleButton) getView().findViewById(R.id.btn_watchdog);
        _pgbWatchdog = (ProgressBar) getView().findViewById(R.id.progressBarWatch);
        _txtWatchdog = (TextView) getView().findViewById(R.id.txtTimerWatchdog);
        _txtProgressWatchdog = (TextView) getView().findViewById(R.id.txtProgressWatch);

        _btnImmobility.setOnClickListener(this);
        _btnImmobility.setOnLongClickListener(this);

        _btnVerticality.setOnClickListener(this);
        _btnVerticality.setOnLongClickListener(this);

        _btnWatchdog.setOnClickListener(this);
        _btnWatchdog.setOnLongClickListener(this);

        // This comes last because every path it starts can end in Launch, which uses each control
        // assigned above.
        checkPermissions();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        // The menu is cleared first so that only the security menu items remain while this
        // fragment shows.
        menu.clear();
        inflater.inflate(R.menu.security, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // Only the location item is handled here. Any other item is logged and passed on to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.location_item:
                showInfos();
                return true;
            default:
                Log.warn("Item unknown");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds SecurityLocationFragment with an empty tag and no container. commitAllowingStateLoss
     * lets the commit run even after the activity has saved its state, and such a transaction is
     * then not restored.
     */
    private void showInfos() {
        SecurityLocationFragment dialogFragment = SecurityLocationFragment.newInstance();
        FragmentTransaction fr = getActivity().getSupportFragmentManager().beginTransaction();
        fr.add(dialogFragment, "");
        fr.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Only the code-entry result is handled here; other request codes go to the superclass. A
        // cancelled result or a null intent does nothing, so the button stays checked as the click
        // left it.
        if (requestCode ==  REQUEST_RESTRICTION_CODE) {

            if (resultCode == Activity.RESULT_OK && data != null) {

                // -1 is the fallback when the result carries no code. The comparison is with the
                // code Launch last read from preferences.
                int restrictionCode = data.getIntExtra("RESTRICTION_CODE", -1);
                // On a match, the alarm type sent back decides which alarm is stopped. On a
                // mismatch, only an error dialog is shown and the alarm keeps running.
                if (restrictionCode  == _restrictionCode) {

                    // The type comes from the result intent, not from a field, so the code
                    // activity has to echo the extra it was given. Types other than the three
                    // listed are only logged.
                    int alarmType = data.getIntExtra(RESTRICTION_ALARM_TYPE, 0);
                    switch (AlarmType.getByValue(alarmType)) {
                        case Immobility:
                            AppSecurityManager.getInstance().stopImmobility(_siteId, true);
                            break;
                        case Verticality:
                            AppSecurityManager.getInstance().stopVerticality(_siteId, true);
                            break;
                        case Watchdog:
                            AppSecurityManager.getInstance().stopWatchdog(_siteId, true);
                            break;
                        default:
                            Log.warn("Alerm type unknown");
                            break;
                    }

                } else {
                    // The OK button only dismisses the dialog. The toggle stays checked, so the
                    // user has to tap it again to retry the code.
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.restriction_code_error);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }

                    });
                    builder.show();
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {

        // When the physical-button voluntary preference is true, nothing is unregistered or
        // stopped on pause, so this fragment keeps getting manager events in the background.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        boolean disableBoutonEmergency = sharedPref.getBoolean("physicalButtonVoluntaryTriggered", false);
        if (!disableBoutonEmergency) {

            AppSecurityManager.getInstance().removeOnSecurityManagerAlarmListeners(this);
            AppSecurityManager.getInstance().removeOnSecurityManagerListeners(this);

            // Listening is stopped only when none of the three timed alarms is started for
            // _siteId, so it keeps running while any of them is active.
            if ((!AppSecurityManager.getInstance().immobilityIsStarted(_siteId))
                    && (!AppSecurityManager.getInstance().verticalityIsStarted(_siteId))
                    && (!AppSecurityManager.getInstance().watchdogIsStarted(_siteId))) {

                if (!_alarmOnOutgoingCall) {

                    AppSecurityManager.getInstance().stopListeningBluetooth();
                    AppSecurityManager.getInstance().stopListeningWifi();
                    AppSecurityManager.getInstance().stopListeningGps();
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Both listener kinds are registered again here because onPause may have removed them.
        super.onResume();

        AppSecurityManager.getInstance().addOnSecurityManagerAlarmListeners(this);
        AppSecurityManager.getInstance().addOnSecurityManagerListeners(this);

        // Each source is started only if it is not already listening. Launch, called below, then
        // starts all three and adds both listeners again without such checks.
        if ((!AppSecurityManager.getInstance().immobilityIsStarted(_siteId))
                && (!AppSecurityManager.getInstance().verticalityIsStarted(_siteId))
                && (!AppSecurityManager.getInstance().watchdogIsStarted(_siteId))) {

            if(!_alarmOnOutgoingCall) {

                if (!AppSecurityManager.getInstance().isListeningBluetooth()) {
                    AppSecurityManager.getInstance().startListeningBluetooth();
                }

                if (!AppSecurityManager.getInstance().isListeningWifi()) {
                    AppSecurityManager.getInstance().startListeningWifi();
                }

                if (!AppSecurityManager.getInstance().isListeningGps()) {
                    AppSecurityManager.getInstance().startListeningGps();
                }
            }
        }

        // Launch runs on every resume, so preference and restriction changes made elsewhere and
        // the manager's current states are picked up. When permissions are already granted, Launch
        // runs twice at startup: once from checkBackGroundPermission and once here.
        Launch();
    }

    @Override
    public void onDestroy() {
        // Both listener kinds are removed here as well, which covers the case where onPause
        // skipped this because of the physical-button preference.
        super.onDestroy();
        resetAlertDialogState();
        AppSecurityManager.getInstance().removeOnSecurityManagerAlarmListeners(this);
        AppSecurityManager.getInstance().removeOnSecurityManagerListeners(this);
    }

    /**
     * Collects each missing foreground permission: fine location and Wi-Fi state every time,
     * Bluetooth scan and connect from Android 12 (API 31), and phone state and call phone only
     * when the call preference is on. With nothing missing it moves on to the background-location
     * check. Otherwise it shows a rationale dialog that cannot be dismissed without a choice.
     */
    private void checkPermissions() {

        final List<String> permissions = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // The phone permissions are only needed for the call feature, so they are asked for only
        // when its preference is true (the fallback is false).
        if (sharedPref.getBoolean(getResources().getString(R.string.pref_secu_call_enable), false)) {

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CALL_PHONE);
            }
        }

        if (permissions.size() == 0) {
            checkBackGroundPermission();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.location_authorization_message)
                    .setCancelable(false)
                    .setTitle(R.string.location_authorization_title)
                    .setPositiveButton(R.string.location_authorization_accept, new DialogInterface.OnClickListener() {
                        // Accepting requests every collected permission in one launch. The answer
                        // arrives in the requestPermissionLauncher callback.
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            // The list is copied into an array because the
                            // RequestMultiplePermissions contract takes a String array. The list
                            // is final so that this listener can capture it.
                            String [] aPermissions = new String [permissions.size()];
                            permissions.toArray(aPermissions);
                            requestPermissionLauncher.launch(aPermissions);
                        }
                    })
                    .setNegativeButton(R.string.location_authorization_deny, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();

                            // Denying shows a second dialog. Its OK button disables all four
                            // buttons, leaving the tab unusable until the fragment is created
                            // again.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getResources().getString(R.string.message_cant_use_security));
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    _btnVerticality.setEnabled(false);
                                    _btnImmobility.setEnabled(false);
                                    _btnWatchdog.setEnabled(false);
                                    _btnVolontary.setEnabled(false);
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            // Set once the rationale dialog is shown. onDestroy clears it through
            // resetAlertDialogState.
            isAlertDialogShown = true;
        }
    }

    private void resetAlertDialogState() {
        isAlertDialogShown = false;
    }

    /**
     * From Android 10 (API 29), background location is asked for in a launch of its own. Below
     * that, or when it is already granted, Launch runs directly.
     */
    private void checkBackGroundPermission() {
        // Si Android 10
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The result goes to the same launcher callback, which calls Launch when the
                // permission is granted.
                requestPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION});

            } else {
                Launch();
            }

        } else {
            Launch();
        }
    }

    /**
     * Registered in a field initializer so that the launcher exists before the fragment is
     * created, which registerForActivityResult requires. The callback gets a map of permission to
     * granted flag. For example, fine location granted and Wi-Fi state denied gives a map that
     * contains false, so the cannot-use dialog appears and Launch does not run. A map with every
     * value true runs Launch. This holds for both the foreground and the background launch.
     */
    private final ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), map -> {
                if (map.containsValue(false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getResources().getString(R.string.message_cant_use_security));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            _btnVerticality.setEnabled(false);
                            _btnImmobility.setEnabled(false);
                            _btnWatchdog.setEnabled(false);
                            _btnVolontary.setEnabled(false);
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                } else {
                    Launch();
                }
            });

    /**
     * Starts all three listening sources, registers both listener kinds, fixes _siteId, and loads
     * the alarm delays and preferences. It then sets each of the four buttons either to a disabled
     * or unavailable label or to the manager's current state for the site. It can run several
     * times, from the permission flow and from each onResume, and each run rebuilds the whole UI
     * state.
     */
    private void Launch() {

        AppSecurityManager.getInstance().startListeningGps();
        AppSecurityManager.getInstance().startListeningWifi();
        AppSecurityManager.getInstance().startListeningBluetooth();

        AppSecurityManager.getInstance().addOnSecurityManagerListeners(this);
        AppSecurityManager.getInstance().addOnSecurityManagerAlarmListeners(this);

        // _siteId is set before any state query below, because every getter, start call and
        // callback filter uses it.
        _siteId = getSelectedSiteId();

        // These delays set the immobility and verticality bar maxima and the full mm:ss text that
        // setButtonState shows when idle.
        _timeBeforeSendImmobilityAlarm = AppSecurityManager.getInstance().getDefaultSecondBeforeSendImmobilityAlarm();
        _timeBeforeSendVerticalityAlarm = AppSecurityManager.getInstance().getDefaultSecondBeforeSendVerticalityAlarm();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPref != null) {

            _useDefaultParam = sharedPref.getBoolean(getActivity().getResources().getString(R.string.pref_secu_watch_use_default_param), false);
            _defaultTime = sharedPref.getInt(getActivity().getResources().getString(R.string.pref_secu_watch_timer), 60);
            _watchdogAuto = sharedPref.getBoolean(getActivity().getResources().getString(R.string.pref_secu_watch_auto_resend), true);
            _autorizeEnableVol = sharedPref.getBoolean(getActivity().getResources().getString(R.string.restrictions_security_enable_volontary_key), true);
            _alarmOnOutgoingCall = sharedPref.getBoolean(getActivity().getResources().getString(R.string.pref_secu_vol_alarm_on_outgoing_call), false);

            _autorizeEnableImmo = sharedPref.getBoolean(getActivity().getResources().getString(R.string.restrictions_security_enable_immobility_key), true);
            _autorizeEnableVert = sharedPref.getBoolean(getActivity().getResources().getString(R.string.restrictions_security_enable_vertical_key), true);
            _autorizeEnableWatch = sharedPref.getBoolean(getActivity().getResources().getString(R.string.restrictions_security_enable_watchdog_key), true);
            _autorizeDisableImmo = sharedPref.getBoolean(getActivity().getResources().getString(R.string.restrictions_security_disable_immobility_key), true);
            _autorizeDisableVert = sharedPref.getBoolean(getActivity().getResources().getString(R.string.restrictions_security_disable_vertical_key), true);
            _autorizeDisableWatch = sharedPref.getBoolean(getActivity().getResources().getString(R.string.restrictions_security_disable_watchdog_key), true);
            // -1 is the fallback, and checkAutorizationCode treats it as no stored code.
            _restrictionCode = sharedPref.getInt(getResources().getString(R.string.restriction_code), -1);
        }

        // Voluntary
        if (!_autorizeEnableVol) {
            // A restricted voluntary alarm shows the disabled text in place of the state.
            // setButtonState is not called for it, so the button stays disabled.
            _btnVolontary.setEnabled(false);
            _txtProgressVol.setText(R.string.security_disable);
            _txtProgressVol.setVisibility(View.VISIBLE);
            _txtProgressVol.setEnabled(false);
        } else {
            // The sending text is set here so that setButtonState only has to toggle the label's
            // visibility for the Sending state.
            _txtProgressVol.setText(R.string.sending);
            SecurityTimerState volontaryState = AppSecurityManager.getInstance().getVolontaryState(_siteId);
            setButtonState(AlarmType.Voluntary, volontaryState);
        }

        // Immobility
        if (!AppSecurityManager.getInstance().isSupportedImmobility()) {
            _btnImmobility.setEnabled(false);
            _txtProgressImo.setText(R.string.security_unavailable);
            _txtProgressImo.setVisibility(View.VISIBLE);
            _txtProgressImo.setEnabled(false);
        } else if (!_autorizeEnableImmo) {
            _btnImmobility.setEnabled(false);
            _txtProgressImo.setText(R.string.security_disable);
            _txtProgressImo.setVisibility(View.VISIBLE);
            _txtProgressImo.setEnabled(false);
        } else {
            _txtProgressImo.setText(R.string.sending);
            // The maximum is set before the state is applied, because ticks compute progress as
            // the maximum minus the seconds left. With a maximum of 60 and 45 seconds left, the
            // bar shows 15.
            _pgbImmobility.setMax(_timeBeforeSendImmobilityAlarm);
            SecurityTimerState immobilityState = AppSecurityManager.getInstance().getImmobilityState(_siteId);
            setButtonState(AlarmType.Immobility, immobilityState);
        }

        // Verticality
        if (!AppSecurityManager.getInstance().isSupportedVerticality()) {
            _btnVerticality.setEnabled(false);
            _txtProgressVert.setText(R.string.security_unavailable);
            _txtProgressVert.setVisibility(View.VISIBLE);
            _txtProgressVert.setEnabled(false);
        } else if (!_autorizeEnableVert) {
            _btnVerticality.setEnabled(false);
            _txtProgressVert.setText(R.string.security_disable);
            _txtProgressVert.setVisibility(View.VISIBLE);
            _txtProgressVert.setEnabled(false);
        } else {
            _txtProgressVert.setText(R.string.sending);
            _pgbVerticality.setMax(_timeBeforeSendVerticalityAlarm);
            SecurityTimerState verticalityState = AppSecurityManager.getInstance().getVerticalityState(_siteId);
            setButtonState(AlarmType.Verticality, verticalityState);
        }

        // Watchdog
        if (!_autorizeEnableWatch) {
            _btnWatchdog.setEnabled(false);
            _txtProgressWatchdog.setText(R.string.security_disable);
            _txtProgressWatchdog.setVisibility(View.VISIBLE);
            _txtProgressWatchdog.setEnabled(false);
        } else {
            _txtProgressWatchdog.setText(R.string.sending);
            _pgbWatchdog.setMax(AppSecurityManager.getInstance().getWatchdogSecondBeforeSendAlarm(_siteId));
            SecurityTimerState watchdogState = AppSecurityManager.getInstance().getWatchdogState(_siteId);
            setButtonState(AlarmType.Watchdog, watchdogState);
        }
    }

    /**
     * Opens the code activity only when a code is stored. The caller has already re-checked the
     * button, so with -1 nothing else happens and the alarm keeps running.
     */
    private void checkAutorizationCode(AlarmType alarmType) {

        if (_restrictionCode != -1) {
            Intent intent = new Intent(getActivity(), RestrictionCodeActivity.class);
            intent.putExtra(RESTRICTION_ALARM_TYPE, alarmType.getValue());
            // The result returns to onActivityResult with REQUEST_RESTRICTION_CODE and the alarm
            // type extra.
            startActivityForResult(intent, REQUEST_RESTRICTION_CODE);
        }
    }

    /**
     * Maps one alarm's timer state onto its widgets. Checked means any state but Idle. Selected
     * means Sending or InAlarm, which is what the click handlers test. The button is disabled only
     * during Sending, and the progress label is visible only during Sending. Idle resets the bar,
     * and for immobility and verticality it shows the full delay, while the watchdog shows --:--
     * instead.
     */
    private void setButtonState(AlarmType alarmType, SecurityTimerState timerState) {

        Log.debug("->setButtonState(" + alarmType + ", " + timerState + ")");

        switch (alarmType) {

            // Voluntary has no bar or countdown, so only the label visibility and the three button
            // flags change.
            case Voluntary:

                switch (timerState) {
                    case Idle: {
                        _txtProgressVol.setVisibility(View.GONE);
                        _btnVolontary.setChecked(false);
                        _btnVolontary.setSelected(false);
                        _btnVolontary.setEnabled(true);
                        break;
                    }
                    case Sending: {
                        _txtProgressVol.setVisibility(View.VISIBLE);
                        _btnVolontary.setChecked(true);
                        _btnVolontary.setSelected(true);
                        _btnVolontary.setEnabled(false);
                        break;
                    }
                    case Start: {
                        _txtProgressVol.setVisibility(View.GONE);
                        _btnVolontary.setChecked(true);
                        _btnVolontary.setSelected(false);
                        _btnVolontary.setEnabled(true);
                        break;
                    }
                    case InAlarm: {
                        _txtProgressVol.setVisibility(View.GONE);
                        _btnVolontary.setChecked(true);
                        _btnVolontary.setSelected(true);
                        _btnVolontary.setEnabled(true);
                        break;
                    }
                    default:
                        Log.warn("State unknown");
                        break;
                }
                break;
            case Immobility:

                switch (timerState) {
                    case Idle: {
                        _pgbImmobility.setProgress(0);
                        // Shows the delay as minutes and seconds, with hours dropped. 90 gives
                        // 01:30, and 3725 gives 02:05 because the modulus by 3600 removes the hour
                        // first.
                        _txtImmobility.setText(String.format("%02d:%02d", _timeBeforeSendImmobilityAlarm % 3600 / 60, _timeBeforeSendImmobilityAlarm % 60));
                        _txtProgressImo.setVisibility(View.GONE);
                        _btnImmobility.setChecked(false);
                        _btnImmobility.setSelected(false);
                        _btnImmobility.setEnabled(true);
                        break;
                    }
                    // Start leaves the bar and the text as they are, so the countdown drawn by
                    // onTimerTick is not overwritten.
                    case Start: {
                        _txtProgressImo.setVisibility(View.GONE);
                        _btnImmobility.setChecked(true);
                        _btnImmobility.setSelected(false);
                        _btnImmobility.setEnabled(true);
                        break;
                    }
                    // During Sending the bar and the label are zeroed and the button is disabled,
                    // so no tap can change the alarm while it is being sent.
                    case Sending: {
                        _pgbImmobility.setProgress(0);
                        _txtImmobility.setText("00:00");
                        _txtProgressImo.setVisibility(View.VISIBLE);
                        _btnImmobility.setChecked(true);
                        _btnImmobility.setSelected(true);
                        _btnImmobility.setEnabled(false);
                        break;
                    }

                    // The button stays enabled here, unlike during Sending, so the long-click
                    // reset in onLongClick can reach a raised alarm.
                    case InAlarm: {
                        _pgbImmobility.setProgress(0);
                        _txtImmobility.setText("00:00");
                        _txtProgressImo.setVisibility(View.GONE);
                        _btnImmobility.setChecked(true);
                        _btnImmobility.setSelected(true);
                        _btnImmobility.setEnabled(true);
                        break;
                    }

                    default:
                        Log.warn("State unknown");
                        break;
                }
                break;
            case Verticality:

                switch (timerState) {
                    case Idle: {
                        _pgbVerticality.setProgress(0);
                        _txtVerticality.setText(String.format("%02d:%02d", _timeBeforeSendVerticalityAlarm % 3600 / 60, _timeBeforeSendVerticalityAlarm % 60));
                        _txtProgressVert.setVisibility(View.GONE);
                        _btnVerticality.setChecked(false);
                        _btnVerticality.setSelected(false);
                        _btnVerticality.setEnabled(true);
                        break;
                    }
                    case Start: {
                        _txtProgressVert.setVisibility(View.GONE);
                        _btnVerticality.setChecked(true);
                        _btnVerticality.setSelected(false);
                        _btnVerticality.setEnabled(true);
                        break;
                    }
                    case Sending: {
                        _pgbVerticality.setProgress(0);
                        _txtVerticality.setText("00:00");
                        _txtProgressVert.setVisibility(View.VISIBLE);
                        _btnVerticality.setChecked(true);
                        _btnVerticality.setSelected(true);
                        _btnVerticality.setEnabled(false);
                        break;
                    }

                    case InAlarm: {
                        _pgbVerticality.setProgress(0);
                        _txtVerticality.setText("00:00");
                        _txtProgressVert.setVisibility(View.GONE);
                        _btnVerticality.setChecked(true);
                        _btnVerticality.setSelected(true);
                        _btnVerticality.setEnabled(true);
                        break;
                    }

                    default:
                        Log.warn("State unknown");
                        break;
                }
                break;
            case Watchdog: {
                switch (timerState) {
                    case Idle: {
                        _pgbWatchdog.setProgress(0);
                        // The watchdog has no fixed delay field, so idle shows dashes instead of a
                        // time.
                        _txtWatchdog.setText("--:--");
                        _txtProgressWatchdog.setVisibility(View.GONE);
                        _btnWatchdog.setChecked(false);
                        _btnWatchdog.setSelected(false);
                        _btnWatchdog.setEnabled(true);
                        break;
                    }
                    case Start: {
                        _txtProgressWatchdog.setVisibility(View.GONE);
                        _btnWatchdog.setChecked(true);
                        _btnWatchdog.setSelected(false);
                        _btnWatchdog.setEnabled(true);
                        break;
                    }
                    case Sending: {
                        _pgbWatchdog.setProgress(0);
                        _txtWatchdog.setText("00:00");
                        _txtProgressWatchdog.setVisibility(View.VISIBLE);
                        _btnWatchdog.setChecked(true);
                        _btnWatchdog.setSelected(true);
                        _btnWatchdog.setEnabled(false);
                        break;
                    }

                    case InAlarm: {
                        _pgbWatchdog.setProgress(0);
                        _txtWatchdog.setText("00:00");
                        _txtProgressWatchdog.setVisibility(View.GONE);
                        _btnWatchdog.setChecked(true);
                        _btnWatchdog.setSelected(true);
                        _btnWatchdog.setEnabled(true);
                        break;
                    }

                    default:
                        Log.warn("State unknown");
                        break;
                }
                break;
            }
            default:
                Log.warn("Alarm type unknown");
                break;
        }

        Log.debug("<-setButtonState");
    }

    /**
     * A ToggleButton flips its checked state before the click listener runs, so isChecked here is
     * the state the user asked for, and the branches below undo it when the request is refused.
     * Disable-on-charge and long-click are read again on each click, with true as both fallbacks.
     * The initial false for long-click applies only when no preferences are available.
     */
    @Override
    public void onClick(View component) {

        Log.info("->onClick(" + component.getId() + ")");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean doDisable = true;
        boolean longClick = false;

        if (sharedPref !=null) {
            doDisable = sharedPref.getBoolean(getActivity().getResources().getString(R.string.pref_secu_disable_on_charge), true);
            longClick = sharedPref.getBoolean(getActivity().getResources().getString(R.string.pref_secu_vol_long_click), true);
        }

        switch (component.getId()) {
            case R.id.btn_alarm_volontary:
                // While charging with the preference on, the click is undone by unchecking the
                // button and a toast explains why. No manager call is made.
                if (doDisable && BatteryManager.getInstance().isCharging()) {
                    _btnVolontary.setChecked(false);
                    Toast.makeText(getActivity(), R.string.security_device_charging, Toast.LENGTH_LONG).show();
                } else {
                    // With long-click on, a tap never sends. An unselected button is unchecked
                    // again and the user is told to long-press, and sending happens in
                    // onLongClick.
                    if (longClick) {
                        if (!_btnVolontary.isSelected()) {
                            _btnVolontary.setChecked(false);
                            Toast.makeText(getActivity(), R.string.press_to_raise_alarm, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(getActivity(), R.string.press_to_reset_alarm, Toast.LENGTH_LONG).show();
                    } else {
                        // With long-click off, a tap on an unselected button sends right away. A
                        // selected button only shows the reset hint, because a reset needs a long
                        // press.
                        if (!_btnVolontary.isSelected())
                            AppSecurityManager.getInstance().sendVolontary(_siteId);
                        else
                            Toast.makeText(getActivity(), R.string.press_to_reset_alarm, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.btn_alarm_immobility:
                if (doDisable && BatteryManager.getInstance().isCharging()) {
                    _btnImmobility.setChecked(false);
                    Toast.makeText(getActivity(), R.string.security_device_charging, Toast.LENGTH_LONG).show();
                } else {
                    // A selected button means Sending or InAlarm, so a tap only shows the reset
                    // hint and the checked state the click toggled is not corrected here.
                    if (!_btnImmobility.isSelected()) {
                        if (_btnImmobility.isChecked()) {
                            // When startImmobility returns false, the toggle is undone so the
                            // button does not show an alarm that never started.
                            if(!AppSecurityManager.getInstance().startImmobility(_siteId))
                                _btnImmobility.setChecked(false);
                        } else {
                            // Stopping is restricted, so the toggle is forced back to checked and
                            // the code activity decides. onActivityResult stops the alarm when the
                            // code matches.
                            if (!_autorizeDisableImmo) {
                                _btnImmobility.setChecked(true);
                                checkAutorizationCode(AlarmType.Immobility);
                            } else {
                                AppSecurityManager.getInstance().stopImmobility(_siteId, true);
                            }
                        }
                    }
                    else {
                        Toast.makeText(getActivity(), R.string.press_to_reset_alarm, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.btn_alarm_verticality:
                if (doDisable && BatteryManager.getInstance().isCharging()) {
                    _btnVerticality.setChecked(false);
                    Toast.makeText(getActivity(), R.string.security_device_charging, Toast.LENGTH_LONG).show();
                } else {
                    if (!_btnVerticality.isSelected()) {
                        if (_btnVerticality.isChecked()) {
                            // Same pattern as immobility: a false result from startVerticality
                            // unchecks the button again.
                            if (!AppSecurityManager.getInstance().startVerticality(_siteId))
                                _btnVerticality.setChecked(false);
                        } else {
                            // Same restriction rule as immobility. The code activity is given
                            // AlarmType.Verticality, so onActivityResult stops the matching alarm.
                            if (!_autorizeDisableVert) {
                                _btnVerticality.setChecked(true);
                                checkAutorizationCode(AlarmType.Verticality);
                            } else {
                                AppSecurityManager.getInstance().stopVerticality(_siteId, true);
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.press_to_reset_alarm, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.btn_watchdog:

                if (doDisable && BatteryManager.getInstance().isCharging()) {
                    _btnWatchdog.setChecked(false);
                    Toast.makeText(getActivity(), R.string.security_device_charging, Toast.LENGTH_LONG).show();
                } else {
                    if (!_btnWatchdog.isSelected()) {
                        if (_btnWatchdog.isChecked()) {
                            // With default parameters, the watchdog starts with _defaultTime and
                            // _watchdogAuto, asking only for an optional message. Otherwise the
                            // time picker opens.
                            if (_useDefaultParam) {

                                SharedPreferences sharedPrefx = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                // When this preference is true, a message dialog comes before the
                                // start, and its text is passed as the last startWatchdog
                                // argument. Otherwise null is passed.
                                boolean defaultMessage = sharedPrefx.getBoolean(getActivity().getResources().getString(R.string.pref_secu_watch_alarm_msg), false);

                                if (defaultMessage) {
                                    // Inflated with a null parent because the dialog attaches the
                                    // view. The OK handler reads the text field from this same
                                    // view instance.
                                    View customLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_alarm_message, null);
                                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                                    builder.setTitle(getActivity().getResources().getString(R.string.pref_secu_watch_alarm_msg_title));
                                    builder.setView(customLayout);
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String message = ((TextInputEditText)customLayout.findViewById(R.id.message_text_field)).getText().toString();
                                            // The button is disabled and the sending label shown
                                            // before startWatchdog is called. The button stays
                                            // disabled until setButtonState or a cancel path
                                            // enables it again.
                                            _btnWatchdog.setEnabled(false);
                                            _txtProgressWatchdog.setVisibility(View.VISIBLE);
                                            AppSecurityManager.getInstance().startWatchdog(_siteId, _defaultTime, _watchdogAuto, message);
                                        }
                                    });
                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                                        public void onClick(DialogInterface dialog, int id) {
                                                // Cancelling undoes the toggle so the button matches
                                                // the watchdog that was not started.
                                                _btnWatchdog.setChecked(false);
                                                _btnWatchdog.setEnabled(true);
                                        }
                                    });
                                    // Dismissing by back or by tapping outside calls onCancel,
                                    // which resets the button just like the Cancel button.
                                    builder.setOnCancelListener(cancelled -> onCancel());
                                    builder.show();
                                }  else {
                                    _btnWatchdog.setEnabled(false);
                                    _txtProgressWatchdog.setVisibility(View.VISIBLE);
                                    AppSecurityManager.getInstance().startWatchdog(_siteId, _defaultTime, _watchdogAuto, null);
                                }
                            } else {
                                // The picker reports back through onTimeSet because this fragment
                                // is set as its target. The button stays checked until a start or
                                // a cancel path settles it.
                                TimePickerDialogFragment timePickerFragment = TimePickerDialogFragment.newInstance(0, 1, 0, true);
                                timePickerFragment.setTargetFragment(this, 0);
                                final FragmentTransaction fr = getActivity().getSupportFragmentManager().beginTransaction();
                                fr.add(timePickerFragment, "TimePickerFrag");
                                fr.commitAllowingStateLoss();
                            }
                        }
                        else {
                            // Same restriction rule as immobility, with AlarmType.Watchdog sent to
                            // the code activity.
                            if (!_autorizeDisableWatch) {
                                _btnWatchdog.setChecked(true);
                                checkAutorizationCode(AlarmType.Watchdog);
                            } else {
                                AppSecurityManager.getInstance().stopWatchdog(_siteId, true);
                            }
                        }
                    }
                    else {
                        // The watchdog is sending or in alarm, so a tap only shows the long-press
                        // reset hint.
                        Toast.makeText(getActivity(), R.string.press_to_reset_alarm, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                Log.warn("Button unknown");
                break;
        }

        Log.info("<-onClick");
    }

    /**
     * Returns true when a raised alarm was reset or the voluntary alarm was sent by a long press.
     * Returning false leaves the press unconsumed, so Android still delivers onClick on release.
     */
    @Override
    public boolean onLongClick(View component) {

        Log.info("->onLongClick(" + component.getId() + ")");

        // Every case below assigns handled. True consumes the press, and false lets the framework
        // deliver onClick when the finger lifts.
        boolean handled = true;
        switch (component.getId())
        {
            case R.id.btn_alarm_immobility:
                // A selected button is in Sending or InAlarm. Only the long press resets it; a
                // short tap just shows the reset hint.
                if (_btnImmobility.isSelected()) {
                    AppSecurityManager.getInstance().resetImmobility(_siteId);
                    handled = true;
                } else {
                    // Returning false lets onClick handle the press as a normal toggle.
                    handled = false;
                }
                break;
            case R.id.btn_alarm_verticality:
                if (_btnVerticality.isSelected()) {
                    AppSecurityManager.getInstance().resetVerticality(_siteId);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.btn_watchdog:
                if (_btnWatchdog.isSelected()) {
                    AppSecurityManager.getInstance().resetWatchdog(_siteId);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // A selected voluntary button is reset. Otherwise this repeats onClick's charge check
            // and, with long-click on, sends the alarm.
            case R.id.btn_alarm_volontary:

                if (_btnVolontary.isSelected()) {
                    AppSecurityManager.getInstance().resetVolontary(_siteId);
                    handled = true;
                }
                else {

                    boolean doDisable = true;
                    boolean longClick = false;
                    // Read again here with the same keys and fallbacks as in onClick, so both
                    // handlers follow the same settings.
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    if (sharedPref != null) {
                        doDisable = sharedPref.getBoolean(getActivity().getResources().getString(R.string.pref_secu_disable_on_charge), true);
                        longClick = sharedPref.getBoolean(getActivity().getResources().getString(R.string.pref_secu_vol_long_click), true);
                    }

                    if (doDisable && BatteryManager.getInstance().isCharging()) {
                        _btnVolontary.setChecked(false);
                        Toast.makeText(getActivity(), R.string.security_device_charging, Toast.LENGTH_LONG).show();
                        // Returning false lets onClick run for this press, and it performs the
                        // same charging check again.
                        handled = false;
                    } else {
                        if (!_btnVolontary.isSelected()) {
                            if (longClick) {
                                // With the long-click preference on, the voluntary alarm is sent
                                // here. handled is true after sending, so onClick does not run
                                // for this press.
                                AppSecurityManager.getInstance().sendVolontary(_siteId);
                                handled = true;
                            } else {
                                // With long-click off, returning false passes the press to
                                // onClick, whose tap path sends the voluntary alarm for an
                                // unselected button.
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        Log.info("<-onLongClick return " + handled);
        return handled;
    }

    /**
     * Converts the picked time to seconds and rejects anything under 15 seconds. 0 h 0 min 10 s
     * gives 10 and shows the too-short toast, while 0 h 1 min 0 s gives 60 and goes on. An
     * accepted time asks a question: Auto passes true as the third startWatchdog argument and
     * Manual passes false, the same flag that the auto-resend preference supplies in onClick.
     */
    @Override
    public void onTimeSet(TimePicker view, int hour, int min, int sec) {

        final int timer = hour * 3600 + min * 60 + sec;
        if(timer < 15) {
            Toast t = Toast.makeText( getActivity(), R.string.pref_secu_watch_time_too_short, Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            // The button is unchecked and enabled again so it matches the watchdog that was not
            // started.
            _btnWatchdog.setChecked(false);
            _btnWatchdog.setEnabled(true);
        } else {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.watchdog);
            builder.setMessage(R.string.watchdog_timer_finish_question);
            builder.setPositiveButton(R.string.auto, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id) {
                    // Auto starts immediately with the picked duration and no message.
                    _btnWatchdog.setEnabled(false);
                    _txtProgressWatchdog.setVisibility(View.VISIBLE);
                    AppSecurityManager.getInstance().startWatchdog(_siteId, timer, true, null);
                }
            });
            builder.setNegativeButton(R.string.manual, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id) {

                    // Manual can also ask for a message, following the same alarm-message
                    // preference as the default-parameter path in onClick.
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    boolean defaultMessage = sharedPref.getBoolean(getActivity().getResources().getString(R.string.pref_secu_watch_alarm_msg), false);

                    if (defaultMessage) {

                        // This inner builder has the same name as the outer one but is a separate
                        // dialog, shown after the question dialog closes.
                        View customLayout = getActivity().getLayoutInflater().inflate(R.layout.fragment_alarm_message, null);
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                        builder.setTitle(getActivity().getResources().getString(R.string.pref_secu_watch_alarm_msg_title));
                        builder.setView(customLayout);

                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String message = ((TextInputEditText)customLayout.findViewById(R.id.message_text_field)).getText().toString();
                                _btnWatchdog.setEnabled(false);
                                _txtProgressWatchdog.setVisibility(View.VISIBLE);
                                // Unlike the default path, the flag here is fixed to false because
                                // the user chose Manual.
                                AppSecurityManager.getInstance().startWatchdog(_siteId, timer, false, message);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int id) {
                                _btnWatchdog.setChecked(false);
                                _btnWatchdog.setEnabled(true);
                            }
                        });
                        // Dismissing the message dialog resets the button through onCancel.
                        builder.setOnCancelListener(cancelled -> onCancel());
                        builder.show();
                    } else {
                        _btnWatchdog.setEnabled(false);
                        _txtProgressWatchdog.setVisibility(View.VISIBLE);
                        AppSecurityManager.getInstance().startWatchdog(_siteId, timer, false, null);
                    }
                }
            });
            // Dismissing the Auto/Manual question without a choice also resets the button, so the
            // toggle never stays checked without a watchdog started.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    _btnWatchdog.setChecked(false);
                    _btnWatchdog.setEnabled(true);
                }
            });

            builder.create().show();
        }
    }

    @Override
    public void onCancel() {
        _btnWatchdog.setChecked(false);
        _btnWatchdog.setEnabled(true);
    }

    /**
     * Sets the bar maximum to the starting seconds so that ticks fill the bar from 0. Voluntary
     * has no bar, so it is ignored.
     */
    @Override
    public void onTimerStart(long siteId, AlarmType alarmType, int secondStart) {

        Log.debug("->onTimerStart(" + siteId + ", " + alarmType + ", " + secondStart + ")");

        // Events for other sites are dropped. getActivity() is null once the fragment is detached,
        // and then the event is dropped too, because runOnUiThread needs the activity.
        if(siteId == _siteId) {
            if (getActivity() != null) {
                // The widgets are touched only on the UI thread, because the listener may be
                // called from another thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (alarmType) {
                            case Immobility: {
                                _pgbImmobility.setMax(secondStart);
                                break;
                            }
                            case Verticality: {
                                _pgbVerticality.setMax(secondStart);
                                break;
                            }
                            case Watchdog: {
                                _pgbWatchdog.setMax(secondStart);
                                break;
                            }
                            case Voluntary: {
                                break;
                            }
                            default:
                                Log.warn("Alarm type unknown");
                                break;
                        }
                    }
                });
            }
        }

        Log.debug("<-onTimerStart");
    }

    @Override
    public void onTimerTick(long siteId, AlarmType alarmType, int secondLeft) {

        if(siteId == _siteId) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The seconds left become mm:ss with hours dropped. With a maximum of 60
                        // and 45 left, the bar shows 15 and the label shows 00:45, so the bar
                        // grows as the time runs out.
                        final String timeText = String.format("%02d:%02d", secondLeft % 3600 / 60, secondLeft % 60);
                        switch (alarmType) {
                            case Immobility: {
                                _pgbImmobility.setProgress(_pgbImmobility.getMax() - secondLeft);
                                _txtImmobility.setText(timeText);
                                break;
                            }
                            case Verticality: {
                                _pgbVerticality.setProgress(_pgbVerticality.getMax() - secondLeft);
                                _txtVerticality.setText(timeText);
                                break;
                            }
                            case Watchdog: {
                                _pgbWatchdog.setProgress(_pgbWatchdog.getMax() - secondLeft);
                                _txtWatchdog.setText(timeText);
                                break;
                            }
                            case Voluntary: {
                                break;
                            }
                            default:
                                Log.warn("Alarm type unknown");
                                break;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onStateChanged(long siteId,AlarmType alarmType, SecurityTimerState timerState) {

        Log.debug("->onStateChanged(" + siteId + ", " + alarmType + ", " + timerState + ")");

        // The same site and activity checks as the timer callbacks apply. The new state is posted
        // to the UI thread and applied by setButtonState, which is also where enabled buttons get
        // re-enabled after a start.
        if(siteId == _siteId) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setButtonState(alarmType, timerState);
                    }
                });
            }
        }

        Log.debug("<-onStateChanged");
    }

    /**
     * Required by the listener interface. The button changes come from onStateChanged, so this
     * callback has nothing to do.
     */
    @Override
    public void onAlarmSending(long siteId, AlarmType alarmType) {

    }

    @Override
    public void onAlarmSent(long siteId, AlarmType alarmType, boolean success) {

    }

    /**
     * Unlike the timer callbacks, there is no site filter. Any send error is passed to showError,
     * inherited from BaseFragment.
     */
    @Override
    public void onAlarmSendError(long siteId, AlarmType alarmType, Exception exception) {

        showError(exception);
    }

    /**
     * Required by the listener interface and left empty. The end of a countdown reaches the UI
     * through onStateChanged.
     */
    @Override
    public void onTimerFinish(long siteId, AlarmType alarmType) {
    }

    @Override
    public void onTimerAbort(long siteId, AlarmType securityAlarmType) {

    }

    @Override
    public void onAlarmReseting(long siteId, AlarmType alarmType) {

    }

    /**
     * Required by the listener interface and left empty. The reset button state arrives through
     * onStateChanged.
     */
    @Override
    public void onAlarmReseted(long siteId, AlarmType alarmType, boolean wasActive) {

    }

    /**
     * Reset errors are passed to showError for any site, just like send errors.
     */
    @Override
    public void onAlarmResetError(long siteId, AlarmType alarmType, Exception exception) {

        showError(exception);
    }
}
