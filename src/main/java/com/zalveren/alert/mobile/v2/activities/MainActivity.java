/*
 * Runs the app's main screen, which has a navigation drawer, a site-selector spinner in the
 * toolbar and one container for the content fragment. It also turns incoming alarm, message and
 * event bundles into per-site dialogs and acknowledgement requests. Bundles from onCreate and
 * onNewIntent go through analyzeBundle, which picks a handler by an integer type. Those handlers
 * end in dialog fragments tagged by site id, or in async tasks on the Site objects kept by the
 * SiteManager singleton. showFragment switches the content and records _currentFragment and
 * _parentFragment; the spinner, back-stack and site-state listeners read these with
 * _selectedSiteId to re-show or refresh the screen. onResume decides on each return whether to ask
 * for a device number, import a newer auto-config file, reload the site list or offer to create or
 * open a configuration.
 */
package com.zalveren.alert.mobile.v2.activities;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.AlertEvent;
import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;
import com.zalveren.alert.mobile.sdk.events.OpenSessionAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.OpenSessionCompleted;
import com.zalveren.alert.mobile.sdk.tasks.AckAlarmListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.AckCallAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.OpenSessionAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.adapters.NavListAdapter;
import com.zalveren.alert.mobile.v2.controls.AMPage;
import com.zalveren.alert.mobile.v2.controls.managers.AMPageManager;
import com.zalveren.alert.mobile.v2.entities.Server;
import com.zalveren.alert.mobile.v2.entities.ServerWeb;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.events.ImportConfigAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.v2.fragments.AMFragment;
import com.zalveren.alert.mobile.v2.fragments.AboutFragment;
import com.zalveren.alert.mobile.v2.fragments.AckCallDialogFragment;
import com.zalveren.alert.mobile.v2.fragments.AlarmDetailFragment;
import com.zalveren.alert.mobile.v2.fragments.AlarmListFragment;
import com.zalveren.alert.mobile.v2.fragments.BaseFragment;
import com.zalveren.alert.mobile.v2.fragments.EventDialogFragment;
import com.zalveren.alert.mobile.v2.fragments.MessageDialogFragment;
import com.zalveren.alert.mobile.v2.fragments.PreferenceListFragment;
import com.zalveren.alert.mobile.v2.fragments.SecurityFragment;
import com.zalveren.alert.mobile.v2.fragments.SupervisionFragment;
import com.zalveren.alert.mobile.v2.fragments.TagGroupListFragment;
import com.zalveren.alert.mobile.v2.fragments.TagListFragment;
import com.zalveren.alert.mobile.v2.fragments.WebFragment;
import com.zalveren.alert.mobile.v2.helpers.AndroidUtils;
import com.zalveren.alert.mobile.v2.helpers.LocaleHelper;
import com.zalveren.alert.mobile.v2.helpers.NotificationHelper;
import com.zalveren.alert.mobile.v2.helpers.PreferenceHelper;
import com.zalveren.alert.mobile.v2.interfaces.ImportConfigCompleted;
import com.zalveren.alert.mobile.v2.interfaces.MasterDetailCallbacks;
import com.zalveren.alert.mobile.v2.managers.AppSecurityManager;
import com.zalveren.alert.mobile.v2.managers.BatteryManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.zalveren.alert.mobile.v2.managers.WebPageManager;
import com.zalveren.alert.mobile.v2.tasks.ImportConfigAsyncTask;
import com.zalveren.alert.mobile.v2.tasks.PlaySoundAndVibrateAsyncTask;
import com.zalveren.alert.mobile.v2.tasks.RegisterForPushyNotificationsAsync;

import java.io.File;
import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.security.auth.login.LoginException;

import me.pushy.sdk.util.PushyLogger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers itself as a listener with SiteManager, the fragment manager's back stack and the
 * dialog fragments, so callbacks from all of them arrive here and act on the same fields.
 * Acknowledgements that fail with LoginException are stored in a Bundle and retried after login
 * through onLoginIsCompleted.
 */
public class MainActivity extends BaseActivity implements MasterDetailCallbacks,
        SiteManager.SiteManagerListener,
        FragmentManager.OnBackStackChangedListener,
        AckCallDialogFragment.AckCallDialogCallbacks,
        MessageDialogFragment.MessageDialogCallbacks,
        EventDialogFragment.EventDialogCallbacks,
        AppSecurityManager.OnSecurityManagerAlarmListener {
    // region Private class constants
    private static final int REQUEST_PERMISSIONS = 0;
    /**
     * Request codes are matched against each other in onActivityResult and
     * onRequestPermissionsResult, so each code here must differ from the others.
     * REQUEST_PERMISSIONS is checked only in onRequestPermissionsResult, and
     * REQUEST_ACK_ALARM_LIST is also the requestCode passed to login.
     */
    private static final int REQUEST_PLAY_SERVICES = 1;
    private static final int REQUEST_ADD_SITE = 1000;
    private static final int REQUEST_IMPORT = 2000;
    private static final int REQUEST_ACK_ALARM_LIST = 3000;
    /**
     * Key for the acknowledged alarm id list, used both as an Intent extra in onActivityResult and
     * as a Bundle key for the login retry path.
     */
    private static final String REQUEST_ACK_ALARM_LIST_ID = "REQUEST_ACK_ALARM_LIST_ID";
    /**
     * These three format strings take a site id, so each site has at most one dialog of each kind;
     * for example, site 42 gives the tag "fragment_message_42".
     */
    public static final String FragmentMessageId = "fragment_message_%d";
    public static final String FragmentEventId = "fragment_event_%d";
    public static final String FragmentAckCallId = "fragment_ack_call_%d";
    /**
     * After this request answers with any result, onActivityResult stores a flag so that onResume
     * stops asking for the overlay permission.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 3;
    // endregion

    private final Logger Log = LogManager.getLogger(MainActivity.class.getName());

    // region Private members
    private DrawerLayout _drawerLayout;
    private View _navigationDrawer;
    private ActionBarDrawerToggle _drawerToggle;
    private Spinner _spinnerNav;
    private NavListAdapter _navListAdapter;
    /**
     * Id of the site chosen in the spinner. It stays 0 until the spinner reports a selection, and
     * it is read when a supervision screen is chosen.
     */
    private long _selectedSiteId;
    /**
     * Fragment last shown through showFragment. Menu items, key presses, activity results and
     * refreshes are forwarded to it.
     */
    private Fragment _currentFragment;
    /**
     * Parent passed with _currentFragment. A non-null parent made the fragment a back-stack entry,
     * and the spinner listener passes it back to showFragment when the site changes.
     */
    private Fragment _parentFragment;
    /**
     * Time in milliseconds of the back press that showed the "press again" toast. Its starting
     * value of 0 makes the first press always show the toast.
     */
    private long _lastBackPress;
    // endregion

    // region Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.info("->onCreate(" + savedInstanceState + ")");

        super.onCreate(savedInstanceState);

        // The toolbar must already exist here, because BaseActivity.onCreate has set up the
        // layout; requireNonNull fails fast otherwise.
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.ic_action_arrow_left);

        // manage navigation drawer
        _drawerLayout = findViewById(R.id.drawer_layout);
        _navigationDrawer = findViewById(R.id.navigation_drawer);
        // The shadow drawable is drawn along the start edge, where the drawer slides in.
        _drawerLayout.setDrawerShadow(R.drawable.shadow, Gravity.START);
        // The toggle links the drawer to the toolbar's navigation icon. Both overrides pass a
        // slide offset of 0, so the hamburger icon never morphs into an arrow while the drawer
        // moves or stays open.
        _drawerToggle = new ActionBarDrawerToggle(this,
                _drawerLayout,
                _toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                super.onDrawerSlide(view, 0);
            }

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, 0);
            }
        };
        // The first sync is posted so that it runs after the drawer layout has been laid out;
        // onPostCreate syncs the icon again.
        _drawerLayout.post(() -> _drawerToggle.syncState());
        _drawerLayout.addDrawerListener(_drawerToggle);
        _spinnerNav = findViewById(R.id.spinner_nav);
        _navListAdapter = new NavListAdapter(this);
        _spinnerNav.setAdapter(_navListAdapter);
        _spinnerNav.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Log.debug("Site selection changed");
                // The id parameter is replaced with the adapter's id for that position. The screen
                // is re-shown only when the site actually changes, so selecting the same site
                // again does nothing.
                boolean changed = false;
                if (_navListAdapter != null) {
                    id = _navListAdapter.getItemId(pos);
                    changed = _selectedSiteId != id;
                    _selectedSiteId = id;
                }
                // When no fragment has been shown yet, _currentFragment is null and showFragment
                // only closes the drawer.
                if (changed) showFragment(_currentFragment, _parentFragment);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // region Observers
        // start observing site list updates
        SiteManager.getInstance().addSiteManagerListener(this);

        // start observing fragment updates
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // endregion

        PreferenceHelper.getInstance().Reload(this);

        // region Analyze incoming intent
        Intent intent = getIntent();
        // A launch from a notification or another component can carry an alarm bundle; it is
        // handled the same way as in onNewIntent.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) analyzeBundle(bundle);
        }
        // endregion

        // region Check Google Play services
        List<Site> siteList = SiteManager.getInstance().getSiteList();
        // checkPlayServices runs once for each ServerWeb server found across all sites, so it may
        // run several times or not at all.
        if (siteList != null && siteList.size() > 0) {
            for (Site site : siteList) {
                if (site.hasServers()) {
                    for (Server server : site.getServers()) {
                        if (server instanceof ServerWeb) checkPlayServices();
                    }
                }
            }
        }
        // endregion

        // region Configure logger
        PushyLogger.setLogListener(new PushyLogger.PushyLogListener() {
            @Override
            public void onDebugLog(String message) {
                Log.debug("Pushy: " + message);
            }

            @Override
            public void onErrorLog(String message) {
                Log.error("Pushy: " + message);
            }
        });
        // endregion

        // Check Push notifications
        checkPushy();

        // The Pushy log listener above sends the SDK's messages into this activity's log4j logger
        // with a "Pushy:" prefix before checkPushy starts registration.
        Log.info("<-onCreate");
    }

    @Override
    protected void onResume() {
        Log.info("->onResume");
        super.onResume();

        // Any exception in the checks below is logged and swallowed, so a failing check does not
        // stop the activity from resuming.
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            // region Check if device phone number is set
            String phoneNumber = sharedPref.getString(getResources().getString(R.string.device_number), null);
            // Without a device number nothing else is configured on this pass;
            // DeviceNumberActivity opens instead, and the checks run again on the next resume.
            if (phoneNumber == null || phoneNumber.equals("")) {
                Intent deviceNumberActivity = new Intent(this, DeviceNumberActivity.class);
                startActivity(deviceNumberActivity);
            } else {
                // check auto-config from file
                File file = getLatestAutoConfigFile();
                // The stored timestamp defaults to 0, so on first use any auto-config file counts
                // as newer. After an import its lastModified is stored, so the same file is not
                // imported again.
                if (file != null && file.lastModified() > sharedPref.getLong(getResources().getString(R.string.last_modif_config_file), 0)) {
                    importConfigDlg(Uri.fromFile(file));
                } else {
                    List<Site> siteList = SiteManager.getInstance().getSiteList();
                    if (siteList != null && siteList.size() != 0) {
                        // The site list is reloaded in "all" mode only while the alarm list is the
                        // current screen.
                        reloadSiteList(_currentFragment != null && _currentFragment instanceof AlarmListFragment);
                    } else {
                        // With no sites configured, the user must create a site or open a
                        // configuration file before going on.
                        createOrOpenConfigDlg();
                    }
                }
            }
            // endregion

            // region Check usage of Flic button
            boolean useFlicButton = sharedPref.getBoolean(getResources().getString(R.string.pref_secu_vol_use_flic_button), false);
            // A missing Bluetooth adapter and a disabled one give the same warning.
            if (useFlicButton) {
                Log.debug("Check if bluetooth is enabled in case of Flic is enabled.");
                BluetoothAdapter myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (myBluetoothAdapter == null || !myBluetoothAdapter.isEnabled()) {
                    showWarn(R.string.flic_button_bluetooth_required);
                }
            }
            // endregion

            // region Check foreground view choice
            if ((!Settings.canDrawOverlays(this)) && (!sharedPref.getBoolean(getResources().getString(R.string.pref_app_foreground_view_choice), false))) {
                Log.debug("Ask for permission to display.");
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // Devices without an activity for this settings action never set the answered
                // flag, so this check and the log line repeat on every resume.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                } else {
                    Log.debug("Overlay permsission is not available on this device");
                }
            }
            // endregion
        } catch (Exception ex) {
            Log.error(ex);
        }

        Log.info("<-onResume");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.info("->onNewIntent(" + intent + ")");
        super.onNewIntent(intent);

        if (intent != null) {
            // Media-button style intents carry a KeyEvent extra. Only ACTION_DOWN raises the
            // voluntary alarm, so one press sends one alarm and not a second one on key up.
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent != null) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    Bundle bundle = new Bundle();
                    // device voluntary alarm
                    bundle.putInt("BUNDLE_TYPE", 4);
                    analyzeBundle(bundle);
                }
            } else {
                // Other intents are handled through their extras, with the same dispatch as in
                // onCreate.
                Bundle bundle = intent.getExtras();
                if (bundle != null) analyzeBundle(bundle);
            }
        }

        Log.info("<-onNewIntent");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The icon is synced after the activity has restored its state, so the indicator matches
        // the drawer's restored open or closed state.
        _drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle sees the item first. The home item then opens or closes the left
        // drawer, and both cases return true.
        if (_drawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            if (_drawerLayout != null) {
                if (_drawerLayout.isDrawerOpen(Gravity.LEFT))
                    _drawerLayout.closeDrawer(Gravity.LEFT);
                else
                    _drawerLayout.openDrawer(Gravity.LEFT);
            }
            return true;
        } else {
            Log.warn("Option menu unknown");
        }
        // Only items that are neither the toggle's nor home reach here after the warning; the
        // current fragment then handles them.
        if (_currentFragment != null) return _currentFragment.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key returns true and is consumed with no action.
        boolean retour = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_BACK: {
                boolean handled = false;
                try {
                    FragmentManager fm = getSupportFragmentManager();
                    // Back first pops a back-stack entry when one exists. In that branch handled
                    // stays false, so the method returns false.
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();
                    } else {
                        if (_currentFragment != null && _currentFragment instanceof WebFragment)
                            handled = ((WebFragment) _currentFragment).onKeyDown(keyCode);
                        // A WebFragment that consumes back, for example for in-page navigation,
                        // stops the close sequence.
                        if (!handled) {
                            // Two presses within five seconds minimize the app. For example, a
                            // press at t=10000 ms with _lastBackPress=0 shows the toast and stores
                            // 10000; a press at 12000 ms gives 2000 ≤ 5000 and moves the task to
                            // the back.
                            final long WAIT_PERIOD = 5000;
                            long currentBackPress = System.currentTimeMillis();
                            if (currentBackPress - _lastBackPress > WAIT_PERIOD) {
                                Toast.makeText(getBaseContext(), R.string.press_again_to_close, Toast.LENGTH_LONG).show();
                                _lastBackPress = currentBackPress;
                            } else {
                                // The task is sent to the back and not finished, so the activity
                                // and its listeners stay alive.
                                minimizeActivity();
                            }
                            handled = true;
                        }
                    }
                } catch (Exception ex) {
                    Log.error(ex);
                }
                // An exception in this branch leaves handled false, so back is reported as not
                // handled.
                retour = handled;
                break;
            }

            default:
                retour = super.onKeyDown(keyCode, event);
                break;
        }
        return retour;
    }

    @Override
    protected void onDestroy() {
        Log.info("->onDestroy");

        // SiteManager is reached through a process-wide getInstance, so it keeps calling this
        // activity after destruction unless it is removed here. The back-stack and drawer
        // listeners are removed as well.
        if (_drawerLayout != null && _drawerToggle != null)
            _drawerLayout.removeDrawerListener(_drawerToggle);

        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        SiteManager.getInstance().removeSiteManagerListener(this);

        super.onDestroy();

        Log.info("<-onDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each request code runs its own branch. Unknown codes go to the current fragment, and
        // super always runs afterwards.
        switch (requestCode) {
            case REQUEST_PLAY_SERVICES:
                // Any result other than OK checks Play services again, which can show the error
                // dialog again until the problem is solved.
                if (resultCode != Activity.RESULT_OK) {
                    checkPlayServices();
                }
                break;

            case REQUEST_ADD_SITE:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // After a site is added, the server type list opens for that site. The id
                    // defaults to 0 when the extra is missing.
                    long siteId = intent.getLongExtra("ADD_SITE_DIALOG_SITE_ID", 0);
                    Intent createIntent = new Intent(this, ServerTypeListActivity.class);
                    createIntent.putExtra("ADD_SERVER_DIALOG_SITE_ID", siteId);
                    startActivity(createIntent);
                }
                break;

            case REQUEST_IMPORT:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        // The chosen document is imported asynchronously. On success the app
                        // restarts so the new configuration is loaded from scratch; on error an
                        // alert shows the message and the app keeps running.
                        ImportConfigAsyncTask importConfigTask = new ImportConfigAsyncTask(this, uri, new ImportConfigCompleted() {
                            @Override
                            public void onImportConfigCompleted(Object sender, ImportConfigAsyncCompletedEventArgs e) {
                                try {
                                    if (e.getError() != null) {
                                        showAlertDialog(R.string.error, e.getError().getMessage(), null);
                                    } else {
                                        // Restart Application
                                        restartApplication();
                                    }
                                } catch (Exception ex) {
                                    Log.error(ex);
                                    showError(ex);
                                }
                            }
                        });
                        importConfigTask.execute();
                    } else {
                        // A successful result without a Uri cannot be imported and only shows a
                        // toast.
                        Toast.makeText(this, getString(R.string.import_config_impossible), Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case REQUEST_ACK_ALARM_LIST:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // A login screen answers with the site id and the alarm ids that were waiting,
                    // and the acknowledgement is sent again now that the user is logged in.
                    long siteId = intent.getLongExtra("LOGIN_DIALOG_SITE_ID", 0);
                    ArrayList<Integer> alarmIds = intent.getIntegerArrayListExtra(REQUEST_ACK_ALARM_LIST_ID);
                    ackAlarmList(siteId, alarmIds);
                }
                break;

            case REQUEST_OVERLAY_PERMISSION:
                // The user has answered the overlay permission request, do not ask again
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                // Every answer counts, including a refusal, so onResume does not send the user
                // back to the overlay settings.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(getResources().getString(R.string.pref_app_foreground_view_choice), true);
                editor.apply();
                break;

            default:
                // Requests started by fragments come back to the activity first and are forwarded
                // only to the current fragment.
                if (_currentFragment != null)
                    _currentFragment.onActivityResult(requestCode, resultCode, intent);
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void restartApplication() {
        // A fresh launch intent in a new task with CLEAR_TOP, followed by finish and
        // finishAffinity, closes this task's activities and starts the app again. If the package
        // has no launch intent, nothing happens.
        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (mStartActivity != null) {
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mStartActivity);
            finish();
            finishAffinity();
        }
    }

    private void minimizeActivity() {
        // Passing true moves the task to the back even when this activity is not its root.
        moveTaskToBack(true);
    }

    // endregion

    // region Overrides
    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by LocaleHelper.onAttach becomes the base for every resource this
        // activity loads, so it must be set before any resources are read.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_main;
    }

    @Override
    protected void login(long siteId, int requestCode, Bundle bundle) {
        try {
            // An unknown site id ends silently. Exceptions, including one from an empty server
            // list, are logged and shown.
            Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null) {
                // Already logged-in sites and every other request code use the base class login
                // flow.
                if (!site.isLogged()) {
                    switch (requestCode) {
                        case REQUEST_ACK_ALARM_LIST:
                            // When the credentials are saved, the session opens without user input
                            // on the site's first server, using the stored login and password.
                            if (site.getSaveLogin()) {
                                Server server = site.getServers().get(0);
                                if (server != null) {
                                    OpenSessionAsyncTask task = site.openSessionAsync(getApplicationContext(), server.getId(), site.getLogin(), site.getPassword(), new OpenSessionCompleted() {
                                        @Override
                                        public void onOpenSessionCompleted(Object sender, OpenSessionAsyncCompletedEventArgs e) {
                                            if (e.getError() != null) {
                                                // The completion callback may arrive off the UI
                                                // thread, so the error is posted to it before any UI
                                                // is touched.
                                                runOnUiThread(() -> showError(e.getError()));
                                            } else {
                                                // On success the flow continues exactly as after an
                                                // interactive login, which resends the parked alarm
                                                // acknowledgement.
                                                onLoginIsCompleted(siteId, requestCode, bundle);
                                            }
                                        }
                                    }, null);
                                    if (task != null) task.execute();
                                }
                            } else {
                                super.login(siteId, requestCode, bundle);
                            }
                            break;
                        default:
                            super.login(siteId, requestCode, bundle);
                            break;
                    }
                } else {
                    super.login(siteId, requestCode, bundle);
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }
    }

    @Override
    protected void onLoginIsCompleted(long siteId, int requestCode, Bundle bundle) {
        // Only REQUEST_ACK_ALARM_LIST has follow-up work here; it needs a bundle, and without one
        // nothing more is done.
        super.onLoginIsCompleted(siteId, requestCode, bundle);
        if (bundle != null) {
            switch (requestCode) {
                case REQUEST_ACK_ALARM_LIST:
                    // These ids are the ones stored by ackAlarmList when it caught a
                    // LoginException, so the retry sends the same list.
                    ArrayList<Integer> alarmIds = bundle.getIntegerArrayList(REQUEST_ACK_ALARM_LIST_ID);
                    ackAlarmList(siteId, alarmIds);
                    break;
                default:
                    Log.warn("Request unknown");
                    break;
            }
        }
    }
    // endregion

    // region Restricted (private & protected)
    private void reloadSiteList(boolean all) {
        Log.debug("reloadSiteList(" + all + ")");
        // The adapter is told to redraw after reloading, so the spinner shows the new site list at
        // once.
        _navListAdapter.reloadData(all);
        _navListAdapter.notifyDataSetChanged();
    }

    private void checkPushy() {
        // The task is built with the preference value, true when Pushy notifications are enabled
        // and false otherwise, and runs in both cases. Failures are only logged.
        try {
            // Get shared preferences
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // is Pushy enabled?
            boolean usePushyNotif = sharedPref.getBoolean(getResources().getString(R.string.pref_notif_android_use_pushy), false);

            // Do we need register for Pushy notifications?
            (usePushyNotif ? new RegisterForPushyNotificationsAsync(this, true) : new RegisterForPushyNotificationsAsync(this, false)).execute();
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    private List<File> getAutoConfigFiles() {
        Log.debug("->getAutoConfigFiles()");

        List<File> files = new ArrayList<>();
        try {
            // Each entry is an app-specific directory on one storage volume. Entries can be null
            // for a volume that is not available, so they are skipped.
            File[] externalCardDirectories = ContextCompat.getExternalFilesDirs(this, null);
            for (File fileInternalDirectory : externalCardDirectories) {
                if (fileInternalDirectory != null) {
                    // Walks up from the app-specific directory to its "Android" ancestor and takes
                    // that ancestor's parent, the volume root. For example,
                    // .../0/Android/data/app/files climbs to .../0/Android, and the folder
                    // searched is .../0/AlertMobileAutoConfig.
                    boolean isInternal = fileInternalDirectory.getName().equals("Android");
                    while (!isInternal) {
                        fileInternalDirectory = fileInternalDirectory.getParentFile();
                        if (fileInternalDirectory == null) break;
                        isInternal = fileInternalDirectory.getName().equals("Android");
                    }
                    File fileDir = fileInternalDirectory.getParentFile();
                    if (fileDir != null) {
                        // Only this folder directly under the volume root is searched, and
                        // subfolders are not scanned.
                        fileDir = new File(fileDir, "AlertMobileAutoConfig");
                        if (fileDir.exists()) {
                            File[] dirFiles = fileDir.listFiles();
                            if (dirFiles != null) {
                                for (File file : dirFiles) {
                                    // Only files ending in ".amb" count as auto-config files;
                                    // other files in the folder are ignored.
                                    if (file != null && file.getName() != null && file.getName().endsWith(".amb"))
                                        files.add(file);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
        }

        Log.debug("<-getAutoConfigFiles " + files);
        return files;
    }

    private File getLatestAutoConfigFile() {
        Log.debug("->getLatestAutoConfigFile()");

        File fileResult = null;

        try {
            List<File> files = getAutoConfigFiles();
            // Picks the most recently modified file. Ties keep the file found first, and an empty
            // list returns null, which onResume treats as no auto-config.
            if (files != null && files.size() > 0) {
                fileResult = files.get(0);
                if (files.size() > 1) {
                    for (File file : files) {
                        if (file.lastModified() > fileResult.lastModified())
                            fileResult = file;
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
        }

        Log.debug("<-getLatestAutoConfigFile " + fileResult);
        return fileResult;
    }

    private void importConfigDlg(Uri uri) {
        Log.debug("->importConfigDlg(" + uri + ")");

        // The import runs asynchronously. Any import error is thrown at once, which skips the
        // timestamp update and the restart and shows the error instead.
        ImportConfigAsyncTask importConfigTask = new ImportConfigAsyncTask(this, uri, new ImportConfigCompleted() {
            @Override
            public void onImportConfigCompleted(Object sender, ImportConfigAsyncCompletedEventArgs e) {
                try {
                    // Check if there is an error
                    if (e.getError() != null) throw e.getError();

                    // The Uri comes from Uri.fromFile, so its path is a plain file path again.
                    File file = new File(uri.getPath());
                    if (file.exists() && file.canRead()) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Storing the file's lastModified stops onResume from importing the same
                        // file again. commit writes it at once, before the restart below ends the
                        // process's activities.
                        editor.putLong(MainActivity.this.getResources().getString(R.string.last_modif_config_file), file.lastModified());
                        editor.commit();
                        // The file is only marked for removal when the virtual machine exits; it
                        // stays on disk for now.
                        file.deleteOnExit();
                    }

                    // Restart Application
                    restartApplication();
                } catch (Exception ex) {
                    Log.error(ex);
                    showError(ex);
                }
            }
        });
        importConfigTask.execute();

        Log.debug("<-importConfigDlg");
    }

    private void createOrOpenConfigDlg() {
        Log.info("createOrOpenConfigDlg");

        // This dialog is the only way forward when no site exists. Create adds a site and then a
        // server, and Open imports a configuration file.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(getResources().getString(R.string.config_not_found));

        // The result arrives in onActivityResult as REQUEST_ADD_SITE and moves straight on to
        // choosing a server type.
        builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MainActivity.this, AddSiteActivity.class);
                startActivityForResult(intent, REQUEST_ADD_SITE);
                dialog.dismiss();
            }
        });

        // The system document picker accepts any MIME type, because the configuration file type is
        // not filtered here.
        builder.setNegativeButton(R.string.open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, REQUEST_IMPORT);
                dialog.dismiss();
            }
        });

        // A Close button is added only on API level 34 and above. Below that, the dialog offers
        // only Create and Open.
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        Dialog dialog = builder.create();
        // Touching outside or pressing back cannot dismiss the dialog; only its buttons close it.
        dialog.setCancelable(false);
        dialog.show();
    }

    private Fragment checkIfSupervisionFragmentIsWebOrAM(long id) {
        // Chooses the supervision screen for a site in this order: an AMPage named after the site
        // gives an AMFragment with that page's id, a non-empty web file path gives a WebFragment,
        // and otherwise a SupervisionFragment is used. An unknown site or an exception also gives
        // SupervisionFragment.
        BaseFragment fragment = new SupervisionFragment();

        try {
            Site site = SiteManager.getInstance().getSite(id);
            if (site != null) {
                // Pages and web files are looked up by site name, not id, so renaming a site
                // changes which screen it gets.
                AMPage page = AMPageManager.getInstance().getPage(site.getName());
                if (page != null) {
                    fragment = new AMFragment();
                    ((AMFragment) fragment).setId(page.getId());
                } else {
                    String path = WebPageManager.getInstance().getFilePath(site.getName());
                    if (path != null && !path.equals("")) fragment = new WebFragment();
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
        }

        return fragment;
    }
    // endregion

    // region Implements MasterDetailCallbacks
    public long getSelectedSiteId() {
        return _selectedSiteId;
    }

    @Override
    public void setSelectedSite(long id) {
        // Linear search for the site's position. Setting the selection fires the spinner listener,
        // which updates _selectedSiteId and re-shows the screen when the site changes; an id that
        // is not found changes nothing.
        int count = _navListAdapter.getCount();
        for (int i = 0; i < count; i++) {
            if (_navListAdapter.getItemId(i) == id) {
                _spinnerNav.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void showFragment(Fragment fragment, Fragment parentFragment) {
        Log.debug("->showFragment(" + fragment + "," + parentFragment + ")");

        // Close the navigation drawer
        if (_drawerLayout != null) _drawerLayout.closeDrawer(_navigationDrawer);

        // A null fragment only closes the drawer.
        if (fragment != null) {
            if (fragment instanceof AlarmListFragment) {
                reloadSiteList(true);
            } else {
                reloadSiteList(false);
            }

            // The action bar is set from the requested fragment before any supervision
            // substitution. AMFragment and WebFragment are not among the types it checks, so the
            // result is the same either way.
            updateActionBar(fragment);

            // Any supervision-type request is rebuilt for the selected site. The result is always
            // a new instance, so the transaction below always runs for these types.
            if (fragment instanceof SupervisionFragment || fragment instanceof AMFragment || fragment instanceof WebFragment)
                fragment = checkIfSupervisionFragmentIsWebOrAM(_selectedSiteId);

            // dedicated fragments are portrait only
            if (fragment instanceof SecurityFragment) {
                // request orientation
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                // reset orientation
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }

            // Both fields are set before the transaction, so listeners that run during it already
            // see the new screen.
            _currentFragment = fragment;
            _parentFragment = parentFragment;

            FragmentManager fm = getSupportFragmentManager();
            // A fragment already held by the manager is not added twice; it is refreshed through
            // onResume instead.
            if (fm != null && !fm.getFragments().contains(fragment)) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                // Without a parent the container's content is replaced and nothing goes on the
                // back stack. With a parent, the fragment is added on top and the entry is named
                // after the parent's tag, so back pops it.
                if (parentFragment == null) {
                    fragmentTransaction.replace(R.id.fragment_container, _currentFragment);
                } else {
                    fragmentTransaction.add(R.id.fragment_container, fragment, fragment.getTag());
                    fragmentTransaction.addToBackStack(parentFragment.getTag());
                }
                // Allowing state loss lets this run from async callbacks and from onResume even
                // after the activity's state has been saved.
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragment.onResume();
            }
        }

        Log.debug("<-showFragment");
    }
    // endregion

    // region Implements OnBackStackChangedListener
    @Override
    public void onBackStackChanged() {
        // The toolbar follows the back-stack depth: at depth 0 it shows the drawer icon, and
        // deeper it shows an up arrow that pops one entry.
        int backCount = getSupportFragmentManager().getBackStackEntryCount();

        _drawerToggle.setDrawerIndicatorEnabled(backCount == 0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(backCount > 0);
        // The listener reads the count again when clicked, so a click after the stack empties does
        // nothing.
        if (backCount > 0) {
            _drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int backCount = getSupportFragmentManager().getBackStackEntryCount();
                    if (backCount > 0) getSupportFragmentManager().popBackStack();
                }
            });
        } else {
            // Clearing the listener gives the toolbar icon back to the drawer toggle.
            _drawerToggle.setToolbarNavigationClickListener(null);
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            if (fragmentList != null && !fragmentList.isEmpty()) {
                Fragment fragment = null;
                // Takes the last non-null fragment in the manager's list and shows it again with
                // no parent, which restores the action bar, orientation and _currentFragment after
                // a pop.
                for (int i = fragmentList.size() - 1; i >= 0; i--) {
                    fragment = fragmentList.get(i);
                    if (fragment != null) break;
                }
                showFragment(fragment, null);
            }
        }

        _drawerToggle.syncState();
    }
    // endregion

    // region Implements SiteManagerListener
    @Override
    public void onSiteCreated(long siteId) {}

    @Override
    public void onSiteUpdated(long siteId) {}

    @Override
    public void onSiteDeleted(long siteId) {}

    @Override
    public void onSiteStateChanged(long id, boolean connectedEvent) {
        // Nothing happens before the first screen is shown. After that the site list is reloaded,
        // and only a connection event with auto-refresh on reloads the current screen's data for
        // that site.
        if (_currentFragment != null) {
            reloadSiteList(_currentFragment instanceof AlarmListFragment);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            boolean autoRefresh = sharedPref.getBoolean(getResources().getString(R.string.pref_gen_site_connection_retrieve_refresh), false);
            if (connectedEvent && autoRefresh) {
                if (_currentFragment instanceof BaseFragment)
                    ((BaseFragment) _currentFragment).refreshData(id);
            }
        }
    }
    // endregion

    private void updateActionBar(Fragment fragment) {
        // The About and preference screens show the title and hide the site selector.
        if (fragment instanceof AboutFragment || fragment instanceof PreferenceListFragment) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            _spinnerNav.setVisibility(View.GONE);
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            _spinnerNav.setVisibility(View.VISIBLE);
            // Detail and tag screens keep the selector visible but disabled, so the site cannot
            // change under them.
            if (fragment instanceof AlarmDetailFragment || fragment instanceof TagGroupListFragment || fragment instanceof TagListFragment)
                _spinnerNav.setEnabled(false);
            else
                _spinnerNav.setEnabled(true);
        }
        // The options menu is rebuilt for the new screen.
        invalidOptionsMenuHelper();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                // A single refused permission shows the toast. An empty result array, as when the
                // request is cancelled, shows nothing.
                List<Boolean> listeGranted = new ArrayList<>();
                for (int i = 0; i < grantResults.length; i++) {
                    listeGranted.add(grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
                if (listeGranted.contains(false)) {
                    Toast.makeText(this, R.string.sms_permission_required, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                Log.warn("Request unknown");
                break;
        }
    }

    // region Handling alarm bundle
    private void analyzeBundle(Bundle bundle) {
        Log.debug("->analyzeBundle(" + bundle + ")");

        // Missing keys read as 0, so a bundle without BUNDLE_TYPE falls to the unknown-type
        // warning.
        int type = bundle.getInt("BUNDLE_TYPE", 0);
        long siteId = bundle.getLong("BUNDLE_SITE_ID", 0);
        long serverId = bundle.getLong("BUNDLE_SERVER_ID", 0);

        switch (type) {
            case 1: // service message
                // The serialized objects are cast without checks; a bundle of the wrong type
                // throws before its handler runs.
                ServiceMessage message = (ServiceMessage) bundle.getSerializable("BUNDLE_MESSAGE");
                showServiceMessage(siteId, serverId, message);
                break;

            case 2: // event
                AlertEvent event = (AlertEvent) bundle.getSerializable("BUNDLE_EVENT");
                showAlertEvent(siteId, serverId, event);
                break;

            case 3: // call
                Alarm alarm = (Alarm) bundle.getSerializable("BUNDLE_ALARM");
                showAlarm(siteId, serverId, alarm);
                break;

            case 4: // device voluntary alarm
                try {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                    // Without preferences, and when the key is missing, security is treated as
                    // disabled while charging.
                    boolean disableSecurityOnCharge = (sharedPref != null ? sharedPref.getBoolean(getResources().getString(R.string.pref_secu_disable_on_charge), true) : true);
                    // While the device charges with this option on, only a toast is shown and no
                    // alarm is sent.
                    if (disableSecurityOnCharge && BatteryManager.getInstance().isCharging()) {
                        Toast.makeText(this, R.string.security_device_charging, Toast.LENGTH_LONG).show();
                    } else {
                        List<Site> sites = SiteManager.getInstance().getSiteList();
                        if (sites != null && sites.size() > 0) {
                            long delay = 0;
                            // The handler runs on the main looper, so each scheduled send runs on
                            // the UI thread after its delay.
                            Handler handler = new Handler(Looper.getMainLooper());
                            for (Site s : sites) {
                                if (s != null) {
                                    // This activity is registered with AppSecurityManager on each
                                    // pass of the loop, so send and reset errors from the security
                                    // manager reach showError here.
                                    AppSecurityManager.getInstance().addOnSecurityManagerAlarmListeners(this);
                                    // The check uses the id of the site in the loop.
                                    if (!AppSecurityManager.getInstance().immobilityIsStarted(s.getId()) && !AppSecurityManager.getInstance().verticalityIsStarted(s.getId()) && !AppSecurityManager.getInstance().watchdogIsStarted(s.getId())) {
                                        // The three listeners start only when none of the site's
                                        // immobility, verticality or watchdog modes is running;
                                        // each one starts only if it is not already listening.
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
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                                    // The flag is written under a literal key in the default
                                    // preferences; code that reads it must use the same string.
                                    editor.putBoolean("physicalButtonVoluntaryTriggered", true);
                                    editor.apply();
                                    // Each site's alarm is sent 2000 ms after the previous one,
                                    // without blocking the calling thread. Three sites take at
                                    // least 6 seconds.
                                    final long siteToSend = s.getId();
                                    delay += 2000;
                                    // The delay grows before each post, so even the first site
                                    // waits 2000 ms. Each send catches its own exception, so one
                                    // failing site does not stop the later ones.
                                    handler.postDelayed(() -> {
                                        try {
                                            AppSecurityManager.getInstance().sendVolontary(siteToSend);
                                        } catch (Exception ex) {
                                            Log.error(ex);
                                        }
                                    }, delay);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.error(ex);
                }
                break;

            case 5: // site connection lost
                // Uses only the site id; server id and other extras are ignored.
                showSiteConnectionLostDialog(siteId);
                break;

            case 6: // call OK
                // Types 6, 7 and 8 all cancel the site's alarm notification and send an
                // acknowledgement with acknowledge set to true.
                NotificationHelper.getInstance().cancelAlarmNotification(siteId);
                ackCall(siteId, serverId, true);
                break;

            case 7: // call KO
                NotificationHelper.getInstance().cancelAlarmNotification(siteId);
                ackCall(siteId, serverId, true);
                break;

            case 8: // open URL
                NotificationHelper.getInstance().cancelAlarmNotification(siteId);
                ackCall(siteId, serverId, true);
                String url = bundle.getString("BUNDLE_URL", null);
                // Type 8 opens the URL in whatever app handles ACTION_VIEW, and only when the URL
                // is present and not empty.
                if (url != null && !url.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                break;

            default:
                Log.warn("Bundle type unknown");
                break;
        }

        Log.debug("<-analyzeBundle");
    }
    // endregion

    // region Google Play services
    private void checkPlayServices() {
        Log.info("->checkPlayServices()");

        // Check if Google play services is available
        GoogleApiAvailability gms = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS is either shown as a resolvable dialog or reported with a
        // toast.
        int result = gms.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (gms.isUserResolvableError(result)) {
                String message = GoogleApiAvailability.getInstance().getErrorString(result);
                Log.warn(message);
                // The dialog's result comes back as REQUEST_PLAY_SERVICES; if it is not OK,
                // onActivityResult checks again.
                gms.showErrorDialogFragment(MainActivity.this, result, REQUEST_PLAY_SERVICES);
            } else {
                String message = "This device is not supported.";
                Log.warn(message);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }

        Log.info("<-checkPlayServices");
    }
    // endregion

    // region Service Message
    private void showServiceMessage(long siteId, long serverId, ServiceMessage message) {
        Log.debug("->showServiceMessage(" + siteId + ", " + serverId + ", " + message + ")");
        // A message always creates a new dialog, and any earlier one for the same site is
        // dismissed first.
        createOrUpdateMessageDialog(siteId, serverId, message, true);
        Log.debug("<-showServiceMessage");
    }

    private void createOrUpdateMessageDialog(long siteId, long serverId, ServiceMessage message, boolean createIfNeeded) {
        Log.debug("->createOrUpdateMessageDialog(" + siteId + "," + serverId + "," + message + "," + createIfNeeded + ")");
        try {
            // The tag includes the site id, so dialogs for different sites stay open side by side;
            // a new message for the same site replaces the old dialog.
            String tag = String.format(FragmentMessageId, siteId);
            MessageDialogFragment dialog = (MessageDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
            if (dialog != null) dialog.dismissAllowingStateLoss();
            // With createIfNeeded false the call only dismisses; no caller shown here passes
            // false.
            if (createIfNeeded) {
                dialog = MessageDialogFragment.newInstance(siteId, serverId, message);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Adding without a container shows the DialogFragment as a dialog, and committing
                // with state loss lets it show while the activity is in the background.
                transaction.add(dialog, tag);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            Log.error(e);
        }
        Log.debug("<-createOrUpdateMessageDialog");
    }
    // endregion

    // region AlertEvent
    private void showAlertEvent(long siteId, long serverId, AlertEvent event) {
        Log.debug("->showAlertEvent(" + siteId + ", " + serverId + ", " + event + ")");
        createOrUpdateEventDialog(siteId, serverId, event, true);
        Log.debug("<-showAlertEvent");
    }

    private void createOrUpdateEventDialog(long siteId, long serverId, AlertEvent event, boolean createIfNeeded) {
        Log.debug("->createOrUpdateEventDialog(" + siteId + "," + serverId + "," + event + "," + createIfNeeded + ")");
        try {
            // Same replace pattern as the message dialog, tagged with FragmentEventId, so each
            // site has at most one event dialog.
            String tag = String.format(FragmentEventId, siteId);
            EventDialogFragment dialog = (EventDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
            if (dialog != null) dialog.dismissAllowingStateLoss();
            if (createIfNeeded) {
                dialog = EventDialogFragment.newInstance(siteId, serverId, event);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(dialog, tag);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            Log.error(e);
        }
        Log.debug("<-createOrUpdateEventDialog");
    }
    // endregion

    // region Alarm
    private void showAlarm(long siteId, long serverId, Alarm alarm) {
        Log.debug("->showAlarm(" + siteId + ", " + serverId + ", " + alarm + ")");
        try {
            Site site = SiteManager.getInstance().getSite(siteId);
            // Alarms for unknown sites, null alarms, masked alarms and alarms arriving with
            // call_show_dialog off produce no dialog.
            if (site != null && alarm != null) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                boolean showDialog = sharedPref.getBoolean(getResources().getString(R.string.call_show_dialog), true);
                if (showDialog && !alarm.isMasked()) {
                    boolean autoAck;
                    switch (alarm.getAlarmState()) {
                        case ActiveNoAck:
                            // With auto-ack off, which is the default, an active unacknowledged
                            // alarm opens or updates the dialog; with it on, nothing is shown.
                            autoAck = sharedPref.getBoolean(getResources().getString(R.string.call_alarm_auto_ack), false);
                            if (!autoAck) createOrUpdateAckCallDialog(siteId, serverId, alarm, true);
                            break;
                        case ActiveAck:
                            // For an acknowledged active alarm, auto-ack defaults to on. Then an
                            // existing dialog is only updated and none is created; with it off a
                            // dialog can be created.
                            autoAck = sharedPref.getBoolean(getResources().getString(R.string.call_acknowledgment_auto_ack), true);
                            if (!autoAck) {
                                createOrUpdateAckCallDialog(siteId, serverId, alarm, true);
                            } else {
                                createOrUpdateAckCallDialog(siteId, serverId, alarm, false);
                            }
                            break;
                        case InactiveNoAck:
                            // A reset but unacknowledged alarm follows the same rule, with its own
                            // preference that also defaults to on.
                            autoAck = sharedPref.getBoolean(getResources().getString(R.string.call_reset_auto_ack), true);
                            if (!autoAck) {
                                createOrUpdateAckCallDialog(siteId, serverId, alarm, true);
                            } else {
                                createOrUpdateAckCallDialog(siteId, serverId, alarm, false);
                            }
                            break;
                        case InactiveAck:
                            // An inactive acknowledged alarm never creates a dialog;
                            // createOrUpdateAckCallDialog removes it from an open one.
                            createOrUpdateAckCallDialog(siteId, serverId, alarm, false);
                            break;
                        default:
                            Log.warn("Alarm state unknown");
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
        Log.debug("<-showAlarm");
    }

    private void createOrUpdateAckCallDialog(long siteId, long serverId, Alarm alarm, boolean createIfNeeded) {
        Log.debug("->createOrUpdateAckCallDialog(" + siteId + "," + serverId + "," + alarm + "," + createIfNeeded + ")");
        try {
            String tag = String.format(FragmentAckCallId, siteId);
            AckCallDialogFragment dialog = (AckCallDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
            // Unlike messages and events, an open call dialog is kept and updated, not replaced,
            // so one dialog can collect several alarms for a site.
            if (dialog == null && createIfNeeded) {
                dialog = AckCallDialogFragment.newInstance(siteId, serverId, alarm);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(dialog, tag);
                transaction.commitAllowingStateLoss();
            } else {
                // This branch also runs when no dialog exists and createIfNeeded is false; the
                // null checks then make it do nothing.
                switch (alarm.getAlarmState()) {
                    case ActiveNoAck:
                    case ActiveAck:
                    case InactiveNoAck:
                        if (dialog != null) dialog.addOrUpdateAlarm(alarm);
                        break;
                    case InactiveAck:
                        // An alarm that is both inactive and acknowledged leaves the list; the
                        // dialog itself stays open.
                        if (dialog != null) dialog.removeAlarm(alarm.getId());
                        break;
                    default:
                        Log.warn("Alarm state unknown");
                        break;
                }
            }
        } catch (Exception e) {
            Log.error(e);
        }
        Log.debug("<-createOrUpdateAckCallDialog");
    }
    // endregion

    // region AlertMobile Event
    private void showSiteConnectionLostDialog(long siteId) {
        try {
            Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null) {
                SharedPreferences sharedPref;
                String notificationSound;

                // Determine the best notification sound
                Uri resourceUri = AndroidUtils.getResourceUri(this, R.raw.alarm);
                // When the bundled alarm sound has no Uri, the default is null, and with no stored
                // preference no sound plays and no dialog opens.
                String defaultValue = (resourceUri != null ? resourceUri.toString() : null);

                // Get the preference string, using alarm if undefined
                sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                // A stored empty string also counts as silent, so nothing is shown for that site's
                // lost connection.
                notificationSound = sharedPref.getString(getResources().getString(R.string.pref_gen_site_connection_lost_alarm_sound), defaultValue);

                // Check if we need to play sound and/or vibrate
                if (notificationSound != null && !notificationSound.isEmpty()) {
                    // Play Alarm
                    PlaySoundAndVibrateAsyncTask playSoundAndVibrateAsyncTask = new PlaySoundAndVibrateAsyncTask(this, notificationSound, false, 5, false);

                    // The dialog is shown before the sound starts, and its button cancels the
                    // playback task.
                    showAlertDialog(site.getName(), getResources().getString(R.string.connection_lost), (dialog, which) -> playSoundAndVibrateAsyncTask.cancel());
                    playSoundAndVibrateAsyncTask.execute();
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
    }
    // endregion

    // region Implements MessageDialogFragment.MessageDialogCallbacks
    @Override
    public void onMessageDialogPositiveClick(long siteId, long serverId) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // The call is acknowledged on OK only when message auto-ack is off; with the default
            // on, no acknowledgement is sent. The dialog is dismissed in both cases.
            boolean autoAck = sharedPref.getBoolean(getResources().getString(R.string.call_message_auto_ack), true);
            if (!autoAck) ackCall(siteId, serverId, true);
        } catch (Exception ex) {
            Log.error(ex);
        }
        // Dismissal runs even when the acknowledgement step threw.
        dismissMessageDialog(siteId);
    }

    private void dismissMessageDialog(long siteId) {
        Log.debug("->dismissMessageDialog(" + siteId + ")");
        String tag = String.format(FragmentMessageId, siteId);
        MessageDialogFragment dialog = (MessageDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) dialog.dismissAllowingStateLoss();
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // With Android notifications off, which is the default, the app notification text goes
            // back to the restore_app string after the dialog closes.
            if (!sharedPref.getBoolean(getResources().getString(R.string.pref_notif_android), false)) {
                NotificationHelper.getInstance().updateAppNotifContent(getText(R.string.restore_app).toString());
            }
        } catch (InvalidObjectException ex) {
            Log.error(ex);
        }
        Log.debug("<-dismissMessageDialog");
    }
    // endregion

    // region Implements EventDialogFragment.EventDialogCallbacks
    @Override
    public void onEventDialogPositiveClick(long siteId, long serverId) {
        dismissEventDialog(siteId);
    }

    private void dismissEventDialog(long siteId) {
        Log.debug("->dismissEventDialog(" + siteId + ")");
        String tag = String.format(FragmentEventId, siteId);
        EventDialogFragment dialog = (EventDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) dialog.dismissAllowingStateLoss();
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            if (!sharedPref.getBoolean(getResources().getString(R.string.pref_notif_android), false)) {
                NotificationHelper.getInstance().updateAppNotifContent(getText(R.string.restore_app).toString());
            }
        } catch (InvalidObjectException ex) {
            Log.error(ex);
        }
        Log.debug("<-dismissEventDialog");
    }
    // endregion

    // region Implements AppSecurityManager.OnSecurityManagerAlarmListener
    // As in SecurityFragment: send and reset errors are shown, the other events need no UI work.
    @Override
    public void onAlarmSending(long siteId, AlarmType alarmType) {}

    @Override
    public void onAlarmSent(long siteId, AlarmType alarmType, boolean success) {}

    /**
     * Send errors from the voluntary alarms scheduled in analyzeBundle arrive here and are shown
     * to the user.
     */
    @Override
    public void onAlarmSendError(long siteId, AlarmType alarmType, Exception exception) { showError(exception); }

    @Override
    public void onAlarmReseting(long siteId, AlarmType alarmType) {}

    @Override
    public void onAlarmReseted(long siteId, AlarmType alarmType, boolean success) {}

    @Override
    public void onAlarmResetError(long siteId, AlarmType alarmType, Exception exception) { showError(exception); }
    // endregion

    // region Implements AckCallDialogFragment.AckCallDialogCallbacks
    @Override
    public void onAckCall(long siteId, long serverId, ArrayList<Integer> alarmIds) {
        // The call is acknowledged and the dialog dismissed first. The listed alarms are then
        // acknowledged as well, only when accept_call_ack_alarm is on, which is off by default.
        ackCall(siteId, serverId, true);
        dismissAckCallDialog(siteId);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean acceptCallAckAlarm = sharedPref.getBoolean(getResources().getString(R.string.accept_call_ack_alarm), false);
        if (acceptCallAckAlarm && alarmIds != null) ackAlarmList(siteId, alarmIds);
    }

    @Override
    public void onUnAckCall(long siteId, long serverId) {
        // Sends the call response with acknowledge set to false, then closes the dialog.
        ackCall(siteId, serverId, false);
        dismissAckCallDialog(siteId);
    }

    @Override
    public void onIgnoreCall(long siteId, long serverId) {
        // Ignoring only closes the dialog, and nothing is sent to the server.
        dismissAckCallDialog(siteId);
    }

    private void ackCall(long siteId, long serverId, boolean acknowledge) {
        Log.debug("->ackCall(" + siteId + "," + serverId + "," + acknowledge + ")");
        try {
            Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                // The device number saved on first run identifies this phone in the
                // acknowledgement; it can be null if it was never set.
                String phoneNumber = sharedPref.getString(getResources().getString(R.string.device_number), null);
                // No completion callback is passed, so this method does not report the result; an
                // unknown site or a null task sends nothing.
                AckCallAsyncTask task = site.ackCallAsync(getApplicationContext(), serverId, phoneNumber, acknowledge, null, null);
                if (task != null) task.execute();
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
        Log.debug("<-ackCall");
    }

    private void ackAlarmList(long siteId, ArrayList<Integer> alarmIds) {
        Log.debug("->ackAlarmList(" + siteId + "," + alarmIds + ")");
        try {
            Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null) {
                // The callback moves to the UI thread. An error is shown, and success calls
                // onResume on the current fragment so it reloads its data; a null event argument
                // does nothing.
                AckAlarmListAsyncTask task = site.ackAlarmListAsync(getApplicationContext(), alarmIds, (sender, e) -> runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (e != null) {
                            if (e.getError() != null) {
                                showError(e.getError());
                            } else {
                                if (_currentFragment != null) _currentFragment.onResume();
                            }
                        }
                    }
                }), null);
                if (task != null) task.execute();
            }
        } catch (LoginException ex) {
            // When the site needs a login, the alarm ids are kept in a Bundle and login runs with
            // REQUEST_ACK_ALARM_LIST. onLoginIsCompleted then calls this method again with the
            // same ids.
            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList(REQUEST_ACK_ALARM_LIST_ID, alarmIds);
            login(siteId, REQUEST_ACK_ALARM_LIST, bundle);
        } catch (Exception ex) {
            Log.error(ex);
            showError(ex);
        }
        Log.debug("<-ackAlarmList");
    }

    private void dismissAckCallDialog(long siteId) {
        Log.debug("->dismissAckCallDialog(" + siteId + ")");
        // Same tag scheme as createOrUpdateAckCallDialog, so the dialog for this site is the one
        // closed.
        String tag = String.format(FragmentAckCallId, siteId);
        AckCallDialogFragment dialog = (AckCallDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) dialog.dismissAllowingStateLoss();
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            if (!sharedPref.getBoolean(getResources().getString(R.string.pref_notif_android), false)) {
                NotificationHelper.getInstance().updateAppNotifContent(getText(R.string.restore_app).toString());
            }
        } catch (InvalidObjectException ex) {
            Log.error(ex);
        }
        Log.debug("<-dismissAckCallDialog");
    }
    // endregion
}
