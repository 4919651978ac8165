/*
 * Builds a restrictions settings screen from an XML preference resource and wires its checkboxes
 * together. Clicking the master restrictions checkbox either starts a two-step flow or resets
 * every option to its default. The two-step flow runs a code entry activity and then a
 * confirmation activity, and only a confirmed code is saved to the default shared preferences and
 * leaves the box checked. The alarms and security parent checkboxes enable or disable their
 * sub-options. Security changes only set four flags, and onDestroy acts on them by stopping each
 * flagged feature on all sites through AppSecurityManager.
 */
package com.zalveren.alert.mobile.v2.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.managers.AppSecurityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Activités des préférences de restrictions
 */
public class PrefRestrictionsActivity extends SettingsActivity {

    /**
     * Per-instance log4j logger, used to warn about unhandled menu items and to record failures
     * while stopping security features in onDestroy.
     */
    private final Logger Log = LogManager.getLogger(PrefRestrictionsActivity.class);

    /**
     * Request code for the first step (RestrictionCodeActivity). Its returned code is not stored;
     * it is only forwarded to the confirmation step.
     */
    private static final int REQUEST_RESTRICTION_CODE = 0;
    /**
     * Request code for the confirmation step. Only an OK result with data from this step stores a
     * code and re-checks the master checkbox.
     */
    private static final int REQUEST_RESTRICTION_CODE_CONFIRMATION = 1;

    /**
     * Code last read from or written to shared preferences. -1 stands for no code, both as the
     * read default in onCreate and as the value a reset writes.
     */
    private int _restrictionCode;
    private CheckBoxPreference _chkRestrictions;

    /**
     * Category whose enabled state follows the master checkbox. It is set in onResume and cleared
     * by restoreDefaultRestriction.
     */
    private PreferenceCategory _catAllow;
    private CheckBoxPreference _chkMenuQuit;

    private CheckBoxPreference _chkMenuAlarms;
    private CheckBoxPreference _chkMenuAlarmsButtonAck;
    private CheckBoxPreference _chkMenuAlarmsButtonMask;
    private CheckBoxPreference _chkMenuAlarmsButtonRefresh;
    private CheckBoxPreference _chkMenuAlarmsButtonFilter;
    private CheckBoxPreference _chkMenuAlarmsButtonSort;
    private CheckBoxPreference _chkMenuCallButtonDeny;

    private CheckBoxPreference _chkMenuMessage;
    private CheckBoxPreference _chkMenuHistory;
    private CheckBoxPreference _chkMenuSupervisor;
    private CheckBoxPreference _chkMenuStatus;

    private CheckBoxPreference _chkMenuSecurity;
    private CheckBoxPreference _chkMenuSecurityVolontaryEnable;
    private CheckBoxPreference _chkMenuSecurityImmobilityEnable;
    private CheckBoxPreference _chkMenuSecurityVerticalEnable;
    private CheckBoxPreference _chkMenuSecurityWatchdogEnable;
    private CheckBoxPreference _chkMenuSecurityImmobilityDisable;
    private CheckBoxPreference _chkMenuSecurityVerticalDisable;
    private CheckBoxPreference _chkMenuSecurityWatchdogDisable;

    private CheckBoxPreference _chkMenuPref;
    private CheckBoxPreference _chkMenuImportExport;

    /**
     * Deferred stop requests, read only in onDestroy. A flag is set when its security checkbox (or
     * the security parent) is turned off and cleared when it is turned back on, so turning one off
     * and on again within one visit stops nothing.
     */
    private  boolean _stopVolontary = false;
    private  boolean _stopImmobility = false;
    private  boolean _stopVerticality = false;
    private  boolean _stopWatchdog = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Inflate preferences
        addPreferencesFromResource(R.xml.restrictions);

        // Get de code de restriction
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Yields -1 when no code has ever been saved under this key.
        this._restrictionCode = sharedPref.getInt(getResources().getString(R.string.restriction_code), -1);


        _chkRestrictions = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_key));
        _chkRestrictions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {

                // Holds the checkbox state as it is when the listener runs; the next line then
                // inverts the box so it does not settle until the code flow finishes.
                boolean previous = _chkRestrictions.isChecked();

                // Set la valeur à l'inverse pour attendre la demande du code
                _chkRestrictions.setChecked(!_chkRestrictions.isChecked());

                // When the state read was checked, the code entry flow starts. The box stays
                // inverted unless the confirmation returns OK, where onActivityResult flips it
                // back. If either activity is cancelled, the box and the stored code keep their
                // earlier values.
                if (previous) {
                    // Demande le code
                    Intent restrictionCodeIntent = new Intent(PrefRestrictionsActivity.this, RestrictionCodeActivity.class);
                    PrefRestrictionsActivity.this.startActivityForResult(restrictionCodeIntent, REQUEST_RESTRICTION_CODE);
                }
                else {
                    // The other branch resets all options and stores -1 directly, with no code
                    // prompt.
                    restoreDefaultRestriction();
                }

                return true;
            }
        });


        _catAllow = (PreferenceCategory) findPreference(getResources().getString(R.string.restrictions_allow_key));
        _chkMenuQuit =  (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_quit_key));

        _chkMenuAlarms = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_alarms_key));
        // The listener uses the sub-option fields assigned just below. They are set in onCreate
        // before any user change can fire it. Returning true accepts the new value so the
        // preference stores it.
        _chkMenuAlarms.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                Boolean isEnable = (Boolean)newValue;

                _chkMenuAlarmsButtonAck.setEnabled(isEnable);
                _chkMenuAlarmsButtonMask.setEnabled(isEnable);
                _chkMenuAlarmsButtonRefresh.setEnabled(isEnable);
                _chkMenuAlarmsButtonFilter.setEnabled(isEnable);
                _chkMenuAlarmsButtonSort.setEnabled(isEnable);

                return true;
            }
        });
        _chkMenuAlarmsButtonAck = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_alarms_button_ack_key));
        // The initial enabled state copies the parent's stored value, because the change listener
        // covers only later changes. The same pattern repeats for each alarm and security
        // sub-option.
        _chkMenuAlarmsButtonAck.setEnabled( _chkMenuAlarms.isChecked() );
        _chkMenuAlarmsButtonMask = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_alarms_button_mask_key));
        _chkMenuAlarmsButtonMask.setEnabled( _chkMenuAlarms.isChecked() );
        _chkMenuAlarmsButtonRefresh = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_alarms_button_refresh_key));
        _chkMenuAlarmsButtonRefresh.setEnabled( _chkMenuAlarms.isChecked() );
        _chkMenuAlarmsButtonFilter = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_alarms_button_filter_key));
        _chkMenuAlarmsButtonFilter.setEnabled( _chkMenuAlarms.isChecked() );
        _chkMenuAlarmsButtonSort = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_alarms_button_sort_key));
        _chkMenuAlarmsButtonSort.setEnabled( _chkMenuAlarms.isChecked() );
        _chkMenuCallButtonDeny = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_call_button_deny_key));

        _chkMenuMessage = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_messages_key));
        _chkMenuHistory = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_history_key));
        _chkMenuSupervisor = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_supervisors_key));
        _chkMenuStatus = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_status_key));


        _chkMenuSecurity = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_security_key));
        // One value drives all four stop flags and all seven security sub-options. Example:
        // unchecking it gives isEnable false, so all four flags become true, the seven sub-options
        // grey out, and onDestroy later makes four stop calls.
        _chkMenuSecurity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean isEnable = (Boolean)newValue;

                _stopVolontary = !isEnable.booleanValue();
                _stopImmobility = !isEnable.booleanValue();
                _stopVerticality = !isEnable.booleanValue();
                _stopWatchdog = !isEnable.booleanValue();

                _chkMenuSecurityVolontaryEnable.setEnabled(isEnable);
                _chkMenuSecurityImmobilityEnable.setEnabled(isEnable);
                _chkMenuSecurityVerticalEnable.setEnabled(isEnable);
                _chkMenuSecurityWatchdogEnable.setEnabled(isEnable);
                _chkMenuSecurityImmobilityDisable.setEnabled(isEnable);
                _chkMenuSecurityVerticalDisable.setEnabled(isEnable);
                _chkMenuSecurityWatchdogDisable.setEnabled(isEnable);
                return true;
            }
        });

        _chkMenuSecurityVolontaryEnable = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_security_enable_volontary_key));
        _chkMenuSecurityVolontaryEnable.setEnabled( _chkMenuSecurity.isChecked() );
        // Each enable checkbox drives only its own stop flag. While the security parent is
        // unchecked these checkboxes are disabled, so the parent's setting of the flags stands.
        _chkMenuSecurityVolontaryEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean isEnable = (Boolean)newValue;
                _stopVolontary = !isEnable.booleanValue();
                return true;
            }
        });

        _chkMenuSecurityImmobilityEnable = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_security_enable_immobility_key));
        _chkMenuSecurityImmobilityEnable.setEnabled( _chkMenuSecurity.isChecked() );
        _chkMenuSecurityImmobilityEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean isEnable = (Boolean)newValue;
                _stopImmobility = !isEnable.booleanValue();
                return true;
            }
        });

        _chkMenuSecurityVerticalEnable = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_security_enable_vertical_key));
        _chkMenuSecurityVerticalEnable.setEnabled( _chkMenuSecurity.isChecked() );
        _chkMenuSecurityVerticalEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean isEnable = (Boolean)newValue;
                _stopVerticality = !isEnable.booleanValue();
                return true;
            }
        });

        _chkMenuSecurityWatchdogEnable = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_security_enable_watchdog_key));
        _chkMenuSecurityWatchdogEnable.setEnabled( _chkMenuSecurity.isChecked() );
        _chkMenuSecurityWatchdogEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean isEnable = (Boolean)newValue;
                _stopWatchdog = !isEnable.booleanValue();
                return true;
            }
        });

        // The three disable checkboxes have no listeners. Only their enabled state follows the
        // security parent, and they set no stop flag.
        _chkMenuSecurityImmobilityDisable = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_security_disable_immobility_key));
        _chkMenuSecurityImmobilityDisable.setEnabled( _chkMenuSecurity.isChecked() );
        _chkMenuSecurityVerticalDisable = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_security_disable_vertical_key));
        _chkMenuSecurityVerticalDisable.setEnabled( _chkMenuSecurity.isChecked() );
        _chkMenuSecurityWatchdogDisable = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_security_disable_watchdog_key));
        _chkMenuSecurityWatchdogDisable.setEnabled( _chkMenuSecurity.isChecked() );

        _chkMenuPref = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_preferences_key));
        _chkMenuImportExport = (CheckBoxPreference) findPreference(getResources().getString(R.string.restrictions_import_export_key));

    }


    /**
     * On return from the code activities, onActivityResult runs before onResume, so the category
     * matches the state just confirmed or left unchanged.
     */
    @Override
    protected void onResume() {

        super.onResume();

        // Active les préférence si la restriction est activée
        _catAllow.setEnabled(_chkRestrictions.isChecked());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_RESTRICTION_CODE:
                // A cancelled result or missing data ends the flow here, so the master checkbox
                // stays as the click listener left it.
                if (resultCode == RESULT_OK && data != null) {

                    // Falls back to -1 when the activity sends no code extra.
                    int restrictionCode = data.getIntExtra("RESTRICTION_CODE", -1);

                    // Demande la confirmation
                    Intent codeConfIntent = new Intent(this, RestrictionCodeConfirmActivity.class);
                    // Hands the entered code on under the same extra key that the result is read
                    // back from.
                    codeConfIntent.putExtra("RESTRICTION_CODE", restrictionCode);
                    this.startActivityForResult(codeConfIntent, REQUEST_RESTRICTION_CODE_CONFIRMATION);
                }
                break;

            case REQUEST_RESTRICTION_CODE_CONFIRMATION:
                if (resultCode == RESULT_OK && data != null) {
                    // The stored code is the one returned by the confirmation step, not the one
                    // from the first step.
                    int restrictionCodeConfirm = data.getIntExtra("RESTRICTION_CODE", -1);

                    // restore la valeur qui avait été annulée
                    _chkRestrictions.setChecked(!_chkRestrictions.isChecked());
                    changeRestrictionCode(restrictionCodeConfirm);
                }
                break;


            default:
                // Request codes not started here are left to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home button goes through onBackPressed so the OK result is set there
                // too.
                onBackPressed();
                return true;

            default:
                // Unknown items are logged and then handed to the base class below.
                Log.warn("Item unknown");
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The result is RESULT_OK however the screen is left by back or home, whether or not anything
     * changed.
     */
    @Override
    public void onBackPressed() {
        //set result before returning to the calling activity
        setResult(RESULT_OK);
        //dont forget to finish the activity
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        // Stops run in a fixed order. An exception from one call skips the remaining stops, but it
        // is logged and super.onDestroy still runs.
        try {
            if(_stopVolontary) {
                AppSecurityManager.getInstance().stopVolontaryOnAllSites();
            }
            if(_stopImmobility) {
                AppSecurityManager.getInstance().stopImmobilityOnAllSites();
            }
            if(_stopVerticality) {
                AppSecurityManager.getInstance().stopVerticalityOnAllSites();
            }
            if(_stopWatchdog) {
                AppSecurityManager.getInstance().stopWatchdogOnAllSites();
            }
        }
        catch (Exception ex) {
            Log.error(ex);
        }

        super.onDestroy();
    }

    /**
     * Puts the screen back in its unrestricted state. It unchecks the master box, stores -1 as the
     * code, disables the allow category and writes the default value into every option.
     */
    private void restoreDefaultRestriction() {

        // setChecked does not call the change listeners, so the alarms and security listeners are
        // called below to clear the deferred stop flags and re-enable the sub-options.
        _chkRestrictions.setChecked(false);

        // Set le code
        changeRestrictionCode(-1);

        // Désactive les préférence
        _catAllow.setEnabled(false);

        // Defaults are checked for all options except messages and history, which are set
        // unchecked below.
        _chkMenuQuit.setChecked(true);
        _chkMenuAlarms.setChecked(true);
        // Fires the alarms listener with TRUE so the five alarm button options are enabled again.
        _chkMenuAlarms.getOnPreferenceChangeListener().onPreferenceChange(_chkMenuAlarms, Boolean.TRUE);
        _chkMenuAlarmsButtonAck.setChecked(true);
        _chkMenuAlarmsButtonMask.setChecked(true);
        _chkMenuAlarmsButtonRefresh.setChecked(true);
        _chkMenuAlarmsButtonFilter.setChecked(true);
        _chkMenuAlarmsButtonSort.setChecked(true);
        _chkMenuCallButtonDeny.setChecked(true);
        _chkMenuMessage.setChecked(false);
        _chkMenuHistory.setChecked(false);
        _chkMenuSupervisor.setChecked(true);
        _chkMenuStatus.setChecked(true);
        _chkMenuSecurity.setChecked(true);
        // Fires the security listener with TRUE. This clears all four stop flags, so onDestroy
        // stops nothing, and it enables the seven security sub-options.
        _chkMenuSecurity.getOnPreferenceChangeListener().onPreferenceChange(_chkMenuSecurity, Boolean.TRUE);
        _chkMenuSecurityVolontaryEnable.setChecked(true);
        _chkMenuSecurityImmobilityEnable.setChecked(true);
        _chkMenuSecurityVerticalEnable.setChecked(true);
        _chkMenuSecurityWatchdogEnable.setChecked(true);
        _chkMenuSecurityImmobilityDisable.setChecked(true);
        _chkMenuSecurityVerticalDisable.setChecked(true);
        _chkMenuSecurityWatchdogDisable.setChecked(true);
        _chkMenuPref.setChecked(true);
        _chkMenuImportExport.setChecked(true);
    }

    /**
     * Saves the code under the restriction_code key that onCreate reads, keeping the field and the
     * stored value equal. Passing -1 makes a later read return the same value as a never-set key.
     */
    private void changeRestrictionCode(int restrictionCode) {
        this._restrictionCode = restrictionCode;

        // Set le code dans l'application
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putInt(getResources().getString(R.string.restriction_code), this._restrictionCode);
                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously, so later reads in the app see the new code without waiting.
                editor.apply();
            }
        }
    }

    /**
     * Supplies the string resource the SettingsActivity base class asks for through this hook.
     */
    @Override
    protected int getTitleResource() {

        return R.string.restrictions;
    }

}
