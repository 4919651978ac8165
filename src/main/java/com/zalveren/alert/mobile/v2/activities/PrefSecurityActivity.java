/*
 * Builds the security settings screen from the security preference XML and wires its entries
 * together: it enables or disables dependent entries, keeps each "time before sound" picker below
 * its matching "time before send alarm" picker, and shows the call number as a summary. While the
 * screen is open it makes the AppSecurityManager singleton listen to GPS, Wi-Fi and Bluetooth, and
 * three flags record which of these were already running so that onDestroy stops only the ones it
 * started. Ticking the outgoing-call option starts a chain of permission requests, first the
 * foreground set and then background location; their results arrive in onRequestPermissionsResult,
 * which then starts or stops the listeners and call-state watching. The Flic option pairs or
 * forgets Flic 2 buttons through the Flic2Manager and asks for fine location first.
 */
package com.zalveren.alert.mobile.v2.activities;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.helpers.FlicButtonHelper;
import com.zalveren.alert.mobile.v2.managers.AppSecurityManager;
import com.zalveren.alert.mobile.v2.preferences.NumberPickerPreference;

import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2Manager;
import io.flic.flic2libandroid.Flic2ScanCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings screen for the security category; the title comes from getTitleResource and the
 * preference entries from the security XML resource.
 */
public class PrefSecurityActivity extends SettingsActivity {

    private static final Logger Log = LogManager.getLogger(PrefSecurityActivity.class);

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
     * know which step of which flow has returned.
     */
    private static final int REQUEST_PERMISSIONS = 0;
    private static final int REQUEST_BACKGROUND_PERMISSIONS = 1;
    private static final int REQUEST_LOC_PERMISSIONS = 2;
    private static final int REQUEST_CALL_PERMISSIONS = 3;

    /**
     * These checkbox and text fields are used both in onCreate listeners and in the permission
     * result handler, so they are fields rather than locals.
     */
    private CheckBoxPreference _chkUseFlicButton;
    private CheckBoxPreference _chkEnableOnOutgoingCall;
    private CheckBoxPreference _chkCallOnFail;
    private CheckBoxPreference _chkEnableCall;

    /**
     * True when the matching AppSecurityManager listener was already running before this screen
     * started it, or after startListeningLocationOnCall has taken ownership; onDestroy and
     * stopListeningLocationOnCall stop a listener only while its flag is false.
     */
    private boolean _isListeningGps;
    private boolean _isListeningWifi;
    private boolean _isListeningBluetooth;

    private EditTextPreference _txtCallNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.security);

        // Immo et vert desactives sur les appareils ASCOM
        CheckBoxPreference chkDisableOnCharge = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_secu_disable_on_charge));
        Preference prefImmoSensibility = findPreference(getResources().getString(R.string.pref_secu_immo_sensibility));
        Preference prefVertAngle = findPreference(getResources().getString(R.string.pref_secu_vert_angle));

        // On devices whose manufacturer string equals ASCOM, ignoring case, the immobility
        // sensitivity and verticality angle entries are greyed out; the disable-on-charge entry is
        // enabled on both branches.
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("ASCOM")) {
            chkDisableOnCharge.setEnabled(true);
            prefImmoSensibility.setEnabled(false);
            prefVertAngle.setEnabled(false);
        } else {
            chkDisableOnCharge.setEnabled(true);
            prefImmoSensibility.setEnabled(true);
            prefVertAngle.setEnabled(true);
        }

        // Each flag is read before its listener is started, so it keeps the state from before the
        // screen opened; reading it afterwards would always give true and onDestroy would never
        // stop anything.
        _isListeningGps = AppSecurityManager.getInstance().isListeningGps();
        if (!_isListeningGps)
            AppSecurityManager.getInstance().startListeningGps();

        _isListeningWifi = AppSecurityManager.getInstance().isListeningWifi();
        if (!_isListeningWifi)
            AppSecurityManager.getInstance().startListeningWifi();

        _isListeningBluetooth = AppSecurityManager.getInstance().isListeningBluetooth();
        if (!_isListeningBluetooth)
            AppSecurityManager.getInstance().startListeningBluetooth();

        // Auto reset
        CheckBoxPreference chkAutoResetAlarmOnSMS = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_secu_vol_auto_reset));
        final NumberPickerPreference volAutoResetDelay = (NumberPickerPreference) findPreference(getResources().getString(R.string.pref_secu_vol_auto_reset_delay));
        // The auto-reset delay can only be edited while auto-reset is ticked; the change listener
        // below keeps this in step when the box is toggled.
        volAutoResetDelay.setEnabled(chkAutoResetAlarmOnSMS.isChecked());

        chkAutoResetAlarmOnSMS.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean val = (Boolean) newValue;
                    volAutoResetDelay.setEnabled(val);
                }

                return true;
            }
        });

        // Flic button
        _chkUseFlicButton = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_secu_vol_use_flic_button));
        // The checkbox shows whether the Flic manager already knows at least one button, so it
        // reflects real pairings rather than only the stored preference value. It is left
        // unchanged if the manager is null.
        Flic2Manager manager = Flic2Manager.initAndGetInstance(getApplicationContext(), new Handler());
        if (manager != null)
            _chkUseFlicButton.setChecked(manager.getButtons().size() > 0);

        // Ticking starts a scan to pair a new button and unticking forgets every known button; the
        // new value is accepted at once, and a failed pairing or a refused permission clears the
        // box later.
        _chkUseFlicButton.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean val = (Boolean) newValue;
                    scanNewFlicButton(val);
                }

                return true;
            }
        });

        // On outgoing call
        _chkEnableOnOutgoingCall = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_secu_vol_alarm_on_outgoing_call));
        _chkEnableOnOutgoingCall.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener () {
            public boolean onPreferenceClick (Preference preference) {
                // Only the ticking direction needs permissions; when unticked nothing is stopped
                // here.
                if (_chkEnableOnOutgoingCall.isChecked())
                    checkPermissions ();

                return true;
            }
        });

        // Time before send to control center
        final NumberPickerPreference immoTimeBeforeSendAlarm = (NumberPickerPreference) findPreference(getResources().getString(R.string.time_before_send_alarm_immo));
        final NumberPickerPreference immoTimeBeforeSound = (NumberPickerPreference) findPreference(getResources().getString(R.string.pref_secu_immo_time_before_sound));

        immoTimeBeforeSendAlarm.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Integer)
                {
                    Integer minute = (Integer) newValue;
                    int timer = immoTimeBeforeSound.getValue();
                    // When the new send delay is not greater than the current sound delay, the
                    // sound delay is cut to half of it using integer division. For example, send 5
                    // with sound 6 gives sound 2, and send 1 gives sound 0.
                    if(timer>=minute)
                        immoTimeBeforeSound.setValue(Math.round(minute / 2));
                }
                return true;
            }
        });

        immoTimeBeforeSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Before the picker opens, its upper bound is set to the current send delay, so
                // the user cannot pick a sound delay above it from here.
                immoTimeBeforeSound.setMaxValue(immoTimeBeforeSendAlarm.getValue());

                return true;
            }
        });

        final NumberPickerPreference vertTimeBeforeSendAlarm = (NumberPickerPreference) findPreference(getResources().getString(R.string.time_before_send_alarm_vert));
        final NumberPickerPreference vertTimeBeforeSound = (NumberPickerPreference) findPreference(getResources().getString(R.string.pref_secu_vert_time_before_sound));

        vertTimeBeforeSendAlarm.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Integer)
                {
                    Integer minute = (Integer) newValue;
                    int timer = vertTimeBeforeSound.getValue();
                    // Same rule as for immobility: with a verticality send delay of 4 and a sound
                    // delay of 4, the sound delay becomes 2.
                    if(timer>=minute)
                        vertTimeBeforeSound.setValue(Math.round(minute / 2));
                }
                return true;
            }
        });

        vertTimeBeforeSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Caps the verticality sound picker at the verticality send delay, read at the
                // moment of the click.
                vertTimeBeforeSound.setMaxValue(vertTimeBeforeSendAlarm.getValue());
                return true;
            }
        });
        
        final CheckBoxPreference chkUseDefaultParam = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_secu_watch_use_default_param));
        final NumberPickerPreference nbTimePref = (NumberPickerPreference) findPreference(getResources().getString(R.string.pref_secu_watch_timer));
        final CheckBoxPreference chkAutoResend = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_secu_watch_auto_resend));
        final NumberPickerPreference watchTimeBeforeSound = (NumberPickerPreference) findPreference(getResources().getString(R.string.pref_secu_watch_time_before_sound));
        final CheckBoxPreference chkEnableOnImmobility = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_secu_watch_enable_on_immo));
        final CheckBoxPreference chkEnableOnVerticality = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_secu_watch_enable_on_vert));

        // Call
        _chkEnableCall = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_secu_call_enable));
        _chkCallOnFail = (CheckBoxPreference) findPreference(getResources().getString(R.string.pref_secu_call_only_on_fail));
        _txtCallNumber = (EditTextPreference) findPreference(getResources().getString(R.string.pref_secu_call_number));
        // The call-on-fail option and the call number are only usable while calling is enabled.
        // This sets the initial state, and the click listener and the call permission result keep
        // it in step afterwards.
        _chkCallOnFail.setEnabled(_chkEnableCall.isChecked());
        _txtCallNumber.setEnabled(_chkEnableCall.isChecked());

        // Parametre par defaut
        chkUseDefaultParam.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The listener runs after the checkbox has toggled, so isChecked gives the new
                // state. The dependent watch entries are enabled exactly while the
                // default-parameter box is ticked.
                nbTimePref.setEnabled(chkUseDefaultParam.isChecked());
                chkAutoResend.setEnabled(chkUseDefaultParam.isChecked());
                chkEnableOnImmobility.setEnabled(chkUseDefaultParam.isChecked());
                chkEnableOnVerticality.setEnabled(chkUseDefaultParam.isChecked());

                return true;
            }
        });

        nbTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Integer)
                {
                    Integer minute = (Integer) newValue;
                    int timer = watchTimeBeforeSound.getValue();
                    // Same halving rule for the watch timer: a timer of 3 with a sound delay of 5
                    // sets the sound delay to 1.
                    if(timer>=minute)
                        watchTimeBeforeSound.setValue(Math.round(minute / 2));
                }
                return true;
            }
        });
        watchTimeBeforeSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                watchTimeBeforeSound.setMaxValue(nbTimePref.getValue());
                return true;
            }
        });

        // Sets the initial enabled states to match the listeners above. The watch sound delay is
        // editable only while auto-resend is off.
        nbTimePref.setEnabled(chkUseDefaultParam.isChecked());
        chkAutoResend.setEnabled(chkUseDefaultParam.isChecked());
        watchTimeBeforeSound.setEnabled(!chkAutoResend.isChecked());
        chkEnableOnImmobility.setEnabled(chkUseDefaultParam.isChecked());
        chkEnableOnVerticality.setEnabled(chkUseDefaultParam.isChecked());

        _chkEnableCall.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // If the user has just ticked calling but either phone permission is missing, the
                // tick is undone at once and both permissions are requested. The box is only
                // ticked again by the REQUEST_CALL_PERMISSIONS result.
                if (_chkEnableCall.isChecked() &&
                    (ContextCompat.checkSelfPermission(PrefSecurityActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(PrefSecurityActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED))
                {
                    _chkEnableCall.setChecked(false);
                    _chkCallOnFail.setEnabled(false);
                    _txtCallNumber.setEnabled(false);

                    List<String> missingPermissions = new ArrayList<>();
                    missingPermissions.add(Manifest.permission.CALL_PHONE);
                    missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
                    // Both permissions are always requested together, in the order CALL_PHONE then
                    // READ_PHONE_STATE. The result handler decides from the first entry only,
                    // which is CALL_PHONE.
                    String[] permissions = new String[missingPermissions.size()];
                    missingPermissions.toArray(permissions);

                    ActivityCompat.requestPermissions(PrefSecurityActivity.this, permissions, REQUEST_CALL_PERMISSIONS);
                }
                else
                {
                    // Covers unticking, and ticking when both permissions are already held; the
                    // dependent entries follow the box.
                    _chkCallOnFail.setEnabled(_chkEnableCall.isChecked());
                    _txtCallNumber.setEnabled(_chkEnableCall.isChecked());
                }

                return true;
            }
        });

        chkAutoResend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                watchTimeBeforeSound.setEnabled(!chkAutoResend.isChecked());
                return true;
            }
        });

        // Affiche le numero d'appel
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The summary is filled from the stored value at start, because the change listener only
        // fires on later edits.
        String txtCallNumber = settings.getString(getResources().getString(R.string.pref_secu_call_number), "");

        _txtCallNumber.setSummary(txtCallNumber);
        _txtCallNumber.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // A null or empty new value clears the summary instead of showing a blank one.
                if(newValue != null && !newValue.toString().equals(""))
                    _txtCallNumber.setSummary(newValue.toString());
                else
                    _txtCallNumber.setSummary(null);
                return true;
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Stops only the listeners this screen started in onCreate. A flag set to true by
        // startListeningLocationOnCall leaves that listener running after the screen is gone.
        if (!_isListeningGps)
            AppSecurityManager.getInstance().stopListeningGps();

        if (!_isListeningWifi)
            AppSecurityManager.getInstance().stopListeningWifi();

        if (!_isListeningBluetooth)
            AppSecurityManager.getInstance().stopListeningBluetooth();

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                // On recupere les permissions des demandes
                List<Boolean> tmpPermissions = new ArrayList<>();
                // Each entry becomes true when granted. A single denial unticks the outgoing-call
                // option and stops the listening; otherwise the flow moves on to the background
                // location step. An empty result array holds no false, so it also moves on.
                for (int i = 0; i < grantResults.length; i++)
                    tmpPermissions.add(grantResults[i] == PackageManager.PERMISSION_GRANTED);

                if (tmpPermissions.contains(false))
                {
                    _chkEnableOnOutgoingCall.setChecked(false);
                    stopListeningLocationOnCall();
                }
                else
                {
                    checkBackGroundPermission();
                }

                break;

            case REQUEST_BACKGROUND_PERMISSIONS:
                // On recupere les permissions des demandes
                List<Boolean> tmpPermissions2 = new ArrayList<>();
                // Last step of the outgoing-call chain: success ticks the box and starts the
                // listeners and call-state watching.
                for (int i = 0; i < grantResults.length; i++)
                    tmpPermissions2.add(grantResults[i] == PackageManager.PERMISSION_GRANTED);

                // Demarre le listener
                if (tmpPermissions2.contains(false))
                {
                    _chkEnableOnOutgoingCall.setChecked(false);
                    stopListeningLocationOnCall();
                }
                else
                {
                    _chkEnableOnOutgoingCall.setChecked(true);
                    startListeningLocationOnCall();
                }

                break;

            case REQUEST_LOC_PERMISSIONS:// If request is cancelled, the result arrays are empty.
                // Fine location was asked for by scanNewFlicButton; once granted, the scan is
                // started again from the top, and a refusal unticks the Flic option.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    scanNewFlicButton(true);
                } else {
                    _chkUseFlicButton.setChecked(false);
                }
                break;

            case REQUEST_CALL_PERMISSIONS:
                // Only the first result, for CALL_PHONE, is tested; a grant re-ticks calling and
                // enables its dependent entries.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    _chkEnableCall.setChecked(true);
                    _chkCallOnFail.setEnabled(true);
                    _txtCallNumber.setEnabled(true);
                } else {
                    _chkEnableCall.setChecked(false);
                    _chkCallOnFail.setEnabled(false);
                    _txtCallNumber.setEnabled(false);
                }
                break;

            default:
                Log.warn("Request unknown");
        }
    }

    @Override
    protected int getTitleResource() {
        return R.string.pref_cat_security;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home button goes through onBackPressed so that the same RESULT_OK is set as
        // for the system back key.
        if (id == android.R.id.home) {

            onBackPressed();
            return true;
        }
        else {
            Log.warn("Option unknown");
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before the activity finishes, so the caller always receives RESULT_OK
        // when leaving by back or home.
        setResult(RESULT_OK);

        super.onBackPressed();
    }

    /**
     * Pairs a new Flic button when connect is true and forgets every known button when it is
     * false. Any scan in progress is stopped first so two scans never overlap. Nothing happens if
     * the manager is null.
     */
    private void scanNewFlicButton(boolean connect) {
        Flic2Manager manager = Flic2Manager.initAndGetInstance(getApplicationContext(), new Handler());
        if (manager != null)
        {
            manager.stopScan();
            if (connect) {
                // Without fine location the scan is not started; the request result comes back as
                // REQUEST_LOC_PERMISSIONS and calls this method again with true.
                if (ContextCompat.checkSelfPermission(PrefSecurityActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_LOC_PERMISSIONS);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.pref_secu_vol_use_flic_button_start_pairing, Toast.LENGTH_LONG ).show();

                    manager.startScan(new Flic2ScanCallback() {
                        @Override
                        public void onDiscoveredAlreadyPairedButton (Flic2Button button) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.pref_secu_vol_use_flic_button_already_paired, button), Toast.LENGTH_LONG ).show();
                        }
                        @Override
                        public void onDiscovered (String bluetoothAddress) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.pref_secu_vol_use_flic_button_discovered, bluetoothAddress), Toast.LENGTH_SHORT ).show();
                        }
                        @Override
                        public void onConnected () {
                            Toast.makeText(getApplicationContext(), R.string.pref_secu_vol_use_flic_button_connected, Toast.LENGTH_SHORT ).show();
                        }
                        @Override
                        public void onComplete (int result, int subCode, final Flic2Button button) {
                            // 0 : appairage reussi
                            if (result == 0) {
                                Toast.makeText(getApplicationContext(), R.string.pref_secu_vol_use_flic_button_paired, Toast.LENGTH_SHORT ).show();
                                FlicButtonHelper.getInstance().startListenButton(button);
                            } else {
                                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.pref_secu_vol_use_flic_button_pairing_failed, Flic2Manager.errorCodeToString(result)), Toast.LENGTH_LONG).show();
                                _chkUseFlicButton.setChecked(false);
                            }
                        }
                    });
                }
            } else {
                List<Flic2Button> buttons = manager.getButtons();
                // Each known button is removed from FlicButtonHelper listening, disconnected and
                // forgotten by the manager, with one toast per button. An empty or null list does
                // nothing.
                if (buttons != null && buttons.size() > 0) {
                    for (Flic2Button button : buttons) {
                        FlicButtonHelper.getInstance().stopListenButton(button);
                        button.disconnectOrAbortPendingConnection();
                        manager.forgetButton(button);
                        Toast.makeText(getApplicationContext(), R.string.pref_secu_vol_use_flic_button_unpaired, Toast.LENGTH_SHORT ).show();
                    }
                }
            }
        }
    }

    /**
     * First step of the outgoing-call permission chain. It collects only the permissions not yet
     * granted, so a second run asks just for what is still missing.
     */
    private void checkPermissions ()
    {
        List<String> missingPermissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            missingPermissions.add(Manifest.permission.CALL_PHONE);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
            missingPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);

        // The Bluetooth scan and connect permissions are only checked on Android S and later,
        // since they are runtime permissions only from that level on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                    missingPermissions.add(Manifest.permission.BLUETOOTH_SCAN);

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                    missingPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        // When nothing is missing, the foreground request is skipped and the chain goes straight
        // to background location.
        if (missingPermissions.size() == 0)
            checkBackGroundPermission();
        else
        {
            String[] permissions = new String[missingPermissions.size()];
            missingPermissions.toArray(permissions);

            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
        }
    }

    /**
     * Background location is asked for in its own request after the foreground set; its result
     * arrives as REQUEST_BACKGROUND_PERMISSIONS. If it is already held, the option is ticked and
     * listening starts at once.
     */
    private void checkBackGroundPermission () {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    REQUEST_BACKGROUND_PERMISSIONS);
        } else {
            _chkEnableOnOutgoingCall.setChecked(true);
            startListeningLocationOnCall();
        }
    }

    /**
     * Starts all three listeners and marks each flag true, so onDestroy and a later
     * stopListeningLocationOnCall on this screen leave them running for the outgoing-call feature.
     * It also begins watching the call state with this activity.
     */
    private void startListeningLocationOnCall()
    {
        // On demare les services (GPS, Wifi, Bluetooth)
        AppSecurityManager.getInstance().startListeningGps();
        _isListeningGps = true;

        AppSecurityManager.getInstance().startListeningWifi();
        _isListeningWifi = true;

        AppSecurityManager.getInstance().startListeningBluetooth();
        _isListeningBluetooth = true;

        // On verifie l'etat du phone
        AppSecurityManager.getInstance().startListeningCallState(PrefSecurityActivity.this);
    }

    /**
     * Stops only the listeners whose flag is still false, meaning this screen started them and no
     * earlier owner needs them. The call-state listener is always stopped.
     */
    private void stopListeningLocationOnCall()
    {
        // On arrete les services si necessaire
        if (!_isListeningGps)
            AppSecurityManager.getInstance().stopListeningGps();

        if (!_isListeningWifi)
            AppSecurityManager.getInstance().stopListeningWifi();

        if (!_isListeningBluetooth)
            AppSecurityManager.getInstance().stopListeningBluetooth();

        // On arrete le CallStateListener
        AppSecurityManager.getInstance().stopListeningCallState(this);
    }
}
