/*
 * Application object that brings the app's shared managers and repositories up and down, and
 * carries the user status across an exit and the next start. onCreate sets up Log4j and the
 * singleton. start(context) then runs initialization, a one-shot config reset, page loading, alarm
 * sound setup, status-restore registration and the button listeners, guarded by _isStarted.
 * stop(context) either tears everything down at once or, when a status change on exit is
 * configured, sets that status on each site and leaves teardown to the last completion via the
 * shared SiteStatusCounter. The status current at stop is saved to preferences and reapplied by
 * connectionListener once a site connects after the next start.
 */
package com.zalveren.alert.mobile.v2;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.multidex.MultiDexApplication;

import com.zalveren.alert.mobile.sdk.tasks.OpenSessionAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.SetUserStatusAsyncTask;
import com.zalveren.alert.mobile.v2.controls.AMControl;
import com.zalveren.alert.mobile.v2.controls.managers.AMPageManager;
import com.zalveren.alert.mobile.v2.controls.managers.AMSourceManager;
import com.zalveren.alert.mobile.v2.datas.AlarmDbRepository;
import com.zalveren.alert.mobile.v2.datas.AlarmHistoryDbRepository;
import com.zalveren.alert.mobile.v2.datas.BeaconDbRepository;
import com.zalveren.alert.mobile.v2.datas.LocationDbRepository;
import com.zalveren.alert.mobile.v2.datas.MessageDbRepository;
import com.zalveren.alert.mobile.v2.datas.PatrolDbRepository;
import com.zalveren.alert.mobile.v2.datas.ServerDbRepository;
import com.zalveren.alert.mobile.v2.datas.SiteDbRepository;
import com.zalveren.alert.mobile.v2.datas.TagDbRepository;
import com.zalveren.alert.mobile.v2.datas.TagGroupDbRepository;
import com.zalveren.alert.mobile.v2.datas.TagGroupToTagDbRepository;
import com.zalveren.alert.mobile.v2.datas.UserStatusRepository;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.helpers.FlicButtonHelper;
import com.zalveren.alert.mobile.v2.helpers.Foreground;
import com.zalveren.alert.mobile.v2.interfaces.ConnectionListener;
import com.zalveren.alert.mobile.v2.managers.AlarmManager;
import com.zalveren.alert.mobile.v2.managers.AppSecurityManager;
import com.zalveren.alert.mobile.v2.managers.BatteryManager;
import com.zalveren.alert.mobile.v2.managers.HistoryManager;
import com.zalveren.alert.mobile.v2.managers.MessageManager;
import com.zalveren.alert.mobile.v2.managers.PatrolManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.zalveren.alert.mobile.v2.managers.TagManager;
import com.zalveren.alert.mobile.v2.managers.WebPageManager;
import com.zalveren.alert.mobile.v2.receivers.SOSReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;

public class AlertMobileApp extends MultiDexApplication implements ViewModelStoreOwner {

    // region --------------------------------------------------------- Class Members

    private static final Logger Log = LogManager.getLogger(AlertMobileApp.class);
    /**
     * Written in onCreate and read through getInstance; volatile so that other threads see the
     * assigned instance.
     */
    private static volatile AlertMobileApp singleton;
    /**
     * Number of sites whose exit status is still pending during stop. stop sets it to the site
     * count, and siteStatusDone decrements it and runs uninit when it reaches zero.
     */
    private static int SiteStatusCounter = 0;

    // endregion --------------------------------------------------------- Class Members


    // region --------------------------------------------------------- Members

    private boolean _isStarted = false;
    /**
     * Context passed to start, kept for connectionListener, which runs later when a site's
     * connection state changes.
     */
    private Context _context;
    /**
     * Kept so that uninit can unregister the same receiver instance that listenSosButtons
     * registered; null if registration never happened.
     */
    private SOSReceiver _sosReceiver;
    private ViewModelStore mViewModelStore = null;
    /**
     * Added to each site by restoreOldStatusIfNecessary. It applies the status saved at the last
     * stop the first time that site reports being connected.
     */
    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onStateChanged(Object sender) {
            Site site = (Site) sender;
            if (site != null && site.isConnected()) {
                // The listener removes itself as soon as the site is connected, so the status is
                // restored at most once per registration even if the state changes again.
                site.removeConnectionListener(this);
                if (_context != null) {
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
                    final int userStatusOnStart = preferences.getInt(_context.getResources().getString(R.string.pref_status_on_start), 0);
                    // Zero is the default when nothing was saved, and it means there is no status
                    // to restore.
                    if (userStatusOnStart != 0) {
                        if (!site.isLogged()) {
                            try {
                                // A site that is not logged in first gets a session opened with
                                // its stored login and password. The status is set only from the
                                // completion callback, and only when no error was reported.
                                final OpenSessionAsyncTask task = site.openSessionAsync(_context, 0, site.getLogin(), site.getPassword(), (sender1, args1) -> {
                                    Site site1 = (Site) sender1;
                                    if (site1 != null && args1 != null && args1.getError() == null) {
                                        setUserStatusAndStart(_context, site1.getId(), userStatusOnStart);
                                    } else {
                                        // A null site, null args and a reported error all lead to
                                        // the same message.
                                        Toast.makeText(_context, R.string.impossible_to_restore_status, Toast.LENGTH_LONG).show();
                                    }
                                }, null);
                                if (task != null) {
                                    task.execute();
                                }
                            } catch (Exception ex) {
                                Log.error(ex);
                                Toast.makeText(_context, R.string.impossible_to_restore_status, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // The site already has a session, so the status is set straight away.
                            setUserStatusAndStart(_context, site.getId(), userStatusOnStart);
                        }
                    }
                }
            }
        }
    };

    // endregion --------------------------------------------------------- Members


    // region --------------------------------------------------------- Callbacks

    @Override
    public void onCreate() {
        super.onCreate();
        // Log4j is configured before anything else, so log output from later steps follows the
        // packaged configuration.
        initLog4j(this);
        Foreground.init(this);
        // Assigned last, so getInstance returns null until onCreate reaches this point.
        singleton = this;
    }

    // endregion --------------------------------------------------------- Callbacks


    // region --------------------------------------------------------- Properties

    public static synchronized AlertMobileApp getInstance() {
        // Returns null before onCreate has run.
        return singleton;
    }

    public boolean IsStarted() {
        // True from the end of start until uninit runs, which after stop may be later than stop's
        // return.
        return _isStarted;
    }

    // endregion --------------------------------------------------------- Properties


    // region --------------------------------------------------------- Methods

    private void initLog4j(Context context) {
        try {
            android.util.Log.d("Application", "Initializing Log4j2");
            // Defined before the configuration is built, so the path under the app's files
            // directory is already in place if the raw configuration refers to this property.
            System.setProperty("log4j.logfile", context.getFilesDir() + File.separator + "AlertMobile.log");
            ConfigurationSource source = new ConfigurationSource(context.getResources().openRawResource(R.raw.log4j2));
            // The static loggers have started log4j with its defaults already: the file's setup replaces them.
            LoggerContext loggerContext = LoggerContext.getContext(false);
            loggerContext.setConfiguration(ConfigurationFactory.getInstance().getConfiguration(loggerContext, source));
            if (loggerContext == null) {
                throw new IllegalStateException("Failed to initialize Log4j2");
            } else {
                android.util.Log.d("Application", "Log4j2 initialized successfully");
            }
        } catch (Exception ex) {
            // Failures are written to the platform log, since Log4j may not be usable at this
            // point.
            android.util.Log.e("Application", "Error initializing Log4j2", ex);
        }
    }

    /**
     * No completion listener is passed, so only a failure to find the site or to create or start
     * the task is reported, through the log and a toast.
     */
    private void setUserStatusAndStart(Context context, long siteId, int userStatusId) {
        try {
            final Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null) {
                final SetUserStatusAsyncTask task = site.setUserStatusAsync(context, userStatusId, null, null);
                if (task != null) {
                    task.execute();
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
            Toast.makeText(context, R.string.impossible_to_restore_status, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the exit status on one site so that siteStatusDone is reached on every path. That
     * happens either from the task's completion callback, which ignores whether the change
     * succeeded, or directly when the site is missing, no task is returned or an exception is
     * caught.
     */
    private void setUserStatusAndStop(Context context, long siteId, int userStatusId) {
        try {
            final Site site = SiteManager.getInstance().getSite(siteId);
            if (site != null) {
                final SetUserStatusAsyncTask task = site.setUserStatusAsync(context, userStatusId, (sender, args) -> siteStatusDone(context), null);
                if (task != null) {
                    task.execute();
                } else {
                    siteStatusDone(context);
                }
            } else {
                siteStatusDone(context);
            }
        } catch (Exception ex) {
            Log.error(ex);
            siteStatusDone(context);
        }
    }

    /** One site's exit status is set, or could not be: the last one uninitializes the app. */
    private void siteStatusDone(Context context) {
        // Example: with three non-null sites, stop sets the counter to 3. The first two
        // completions bring it to 2 and then 1, and the third brings it to 0 and triggers uninit.
        SiteStatusCounter--;
        if (SiteStatusCounter == 0) {
            uninit(context);
        }
    }

    /**
     * Runs only when the change-on-exit preference is on. The listener is only attached here and
     * does the actual restore later, as each site connects.
     */
    private void restoreOldStatusIfNecessary(Context context) {
        try {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences.getBoolean(context.getResources().getString(R.string.pref_status_change_on_exit), false)) {
                final List<Site> sites = SiteManager.getInstance().getSiteList();
                if (sites != null) {
                    for (Site site : sites) {
                        if (site != null) {
                            // The same listener object is added to every site, and it removes
                            // itself from each site as that site connects.
                            site.addConnectionListener(connectionListener);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
            Toast.makeText(context, R.string.impossible_to_restore_status, Toast.LENGTH_LONG).show();
        }
    }

    private void restoreXmlWebPages() {
        try {
            // The site pages (HTML, or XML pages of controls) are read from the application folder.
            final File folder = new File(AMControl.ApplicationPath);
            // Pages are set up in the order web pages, sources, control pages, and uninit tears
            // them down in the reverse order.
            WebPageManager.getInstance().initialize(folder);
            AMSourceManager.getInstance().initialize();
            AMPageManager.getInstance().initialize(folder);
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    private void restoreConfig(Context context) {
        try {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // A one-shot flag: it is cleared before any site is touched, so the reset happens on a
            // single start even if updating a site fails.
            if (preferences.getBoolean(context.getResources().getString(R.string.restore_config), false)) {
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(context.getResources().getString(R.string.restore_config), false);
                editor.apply();

                List<Site> sites = SiteManager.getInstance().getSiteList();
                if (sites != null && sites.size() > 0) {
                    for (Site site : sites) {
                        try {
                            // Each site loses its stored login and the save-login option, and the
                            // change is persisted through SiteManager. The per-site try lets one
                            // failure leave the remaining sites unaffected.
                            site.setLogin("");
                            site.setSaveLogin(false);
                            SiteManager.getInstance().updateSite(site);
                        } catch (Exception ex) {
                            Log.error(ex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    /**
     * Copies the packaged alarm sound into the app's external notifications folder, registers it
     * with the MediaStore as a notification sound, and makes it the sound for all five alarm
     * priority preferences.
     */
    private void addAlarmSoundNotification(Context context) {
        try {
            // Création du repertoire dedié aux notifications
            final File dir = context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS);
            if (dir != null) {
                // mkdir creates only the last folder level, and a folder that already exists is
                // left as it is.
                if (!dir.exists() && dir.mkdir()) {
                    Log.debug("Notifications directory created");
                }
            }

            // Vérification de l'existence du repertoire
            if (dir != null && dir.exists()) {
                // Vérification de l'existence du fichier resource
                final File file = new File(dir.getPath(), "alarm.wav");
                // The copy and registration happen only when the file is absent, so a later start
                // with the file present leaves the sound preferences unchanged.
                if(!file.exists()) {
                    // Lecture du fichier resource
                    try (InputStream inputStream = context.getResources().openRawResource(R.raw.alarm)) {
                        // Creation du fichier
                        byte[] buf = new byte[1024];
                        int len;

                        try (FileOutputStream outputStream = new FileOutputStream(file.getPath())) {
                            // Copies in chunks of up to 1024 bytes until read reports the end of
                            // the stream.
                            while ((len = inputStream.read(buf)) > 0) {
                                outputStream.write(buf, 0, len);
                            }
                        }
                        inputStream.close();

                        // Ajout du son dans la MediaStore
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.TITLE, "AlertMobile");
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "AlertMobile");
                        // The file's absolute path is registered as its data, and the flags below
                        // mark it only as a notification sound.
                        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                        values.put(MediaStore.Audio.Media.IS_ALARM, false);
                        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                        // Returns the audio collection URI matching the file's path; when it is
                        // null, no insert is attempted.
                        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                        if (contentUri != null) {
                            Uri uri = context.getContentResolver().insert(contentUri, values);

                            // The five priority preferences are written only when the MediaStore
                            // insert returned a content URI, and all five point at the same sound.
                            if (uri != null) {
                                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(context.getResources().getString(R.string.alarm_very_high_priority_sound_notification), uri.toString());
                                editor.putString(context.getResources().getString(R.string.alarm_high_priority_sound_notification), uri.toString());
                                editor.putString(context.getResources().getString(R.string.alarm_medium_priority_sound_notification), uri.toString());
                                editor.putString(context.getResources().getString(R.string.alarm_low_priority_sound_notification), uri.toString());
                                editor.putString(context.getResources().getString(R.string.alarm_very_low_priority_sound_notification), uri.toString());
                                editor.apply();
                            }
                        }
                    } catch (Exception ex) {
                        Log.error(ex);
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    private void listenSosButtons() {
        try {
            // A single receiver handles every SOS and key action listed in this filter.
            IntentFilter filter = new IntentFilter("android.intent.action.SOS_BUTTON");
            filter.addAction("com.zalveren.alert.mobile.VOLUNTARY_KEY_DOWN");
            filter.addAction("com.zalveren.alert.mobile.VOLUNTARY_KEY_UP");
            filter.addAction("com.sonim.intent.action.SOS_KEY_DOWN");
            filter.addAction("com.sonim.intent.action.SOS_KEY_UP");
            filter.addAction("com.ralvenex.myco.action.TOP_BUTTON_EVENT");
            _sosReceiver = new SOSReceiver();
            // From API level S on, the flagged overload is used with RECEIVER_EXPORTED, so
            // broadcasts sent by other apps are still delivered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                registerReceiver(_sosReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(_sosReceiver, filter);
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    private void listenFlicButton() {
        try {
            // Uses the application context rather than the context given to start.
            FlicButtonHelper.getInstance().initialize(this.getApplicationContext());
        } catch (Exception ex) {
            Log.error(ex);
        }
    }

    /**
     * Initializes the shared singletons in a fixed order. One try covers all the calls, so an
     * exception skips every later initialize call, while the Initialized line is still logged.
     */
    private void init(Context context) {
        Log.info("------------------------------Initializing-----------------------------------------");
        try {
            BatteryManager.getInstance().initialize(context);
            ServerDbRepository.getInstance().initialize(context);
            SiteDbRepository.getInstance().initialize(context);
            SiteManager.getInstance().initialize(context);
            LocationDbRepository.getInstance().initialize(context);
            TagDbRepository.getInstance().initialize(context);
            TagGroupDbRepository.getInstance().initialize(context);
            TagGroupToTagDbRepository.getInstance().initialize(context);
            TagManager.getInstance().initialize(context);
            AlarmDbRepository.getInstance().initialize(context);
            AlarmManager.getInstance().initialize(context);
            UserStatusRepository.getInstance().initialize(context);
            PatrolDbRepository.getInstance().initialize(context);
            BeaconDbRepository.getInstance().initialize(context);
            AppSecurityManager.getInstance().initialize(context);
            PatrolManager.getInstance().initialize(context);
            AlarmHistoryDbRepository.getInstance().initialize(context);
            HistoryManager.getInstance().initialize(context);
            MessageDbRepository.getInstance().initialize(context);
            MessageManager.getInstance().initialize(context);
        } catch(Exception ex) {
            Log.error(ex);
        }
        Log.info("------------------------------Initialized-----------------------------------------");
    }

    /**
     * Tears down the button listeners, pages, open sessions and singletons, each group in its own
     * try so that a failure in one group does not stop the next. The singletons are shut down
     * mostly in the reverse of init's order.
     */
    private void uninit(Context context) {
        Log.info("------------------------------Uninitializing-----------------------------------------");

        try {
            FlicButtonHelper.getInstance().uninitialize();
        } catch (Exception ex) {
            Log.error(ex);
        }

        try {
            if(_sosReceiver != null) {
                unregisterReceiver(_sosReceiver);
            }
        } catch (Exception ex) {
            Log.error(ex);
        }

        try {
            if(AMPageManager.getInstance().isInitialized()) {
                AMPageManager.getInstance().uninitialize();
            }
            if(AMSourceManager.getInstance().isInitialized()) {
                AMSourceManager.getInstance().uninitialize();
            }
            if(WebPageManager.getInstance().isInitialized()) {
                WebPageManager.getInstance().uninitialize();
            }
        } catch (InvalidObjectException ex) {
            Log.error(ex);
        }
        try {
            final List<Site> sites = SiteManager.getInstance().getSiteList();
            if (sites != null) {
                for (Site site : sites) {
                    // Only sites that are both connected and logged in get a close-session
                    // request, made with no listener.
                    if (site != null && site.isConnected() && site.isLogged()) {
                        site.closeSessionAsync(context, null, null);
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(ex);
        }
        try {
            MessageManager.getInstance().uninitialize();
            MessageDbRepository.getInstance().uninitialize();
            HistoryManager.getInstance().uninitialize();
            AlarmHistoryDbRepository.getInstance().uninitialize();
            AppSecurityManager.getInstance().uninitialize();
            UserStatusRepository.getInstance().uninitialize();
            PatrolDbRepository.getInstance().uninitialize();
            BeaconDbRepository.getInstance().uninitialize();
            AlarmManager.getInstance().uninitialize();
            AlarmDbRepository.getInstance().uninitialize();
            TagManager.getInstance().uninitialize();
            TagGroupToTagDbRepository.getInstance().uninitialize();
            TagGroupDbRepository.getInstance().uninitialize();
            TagDbRepository.getInstance().uninitialize();
            LocationDbRepository.getInstance().uninitialize();
            SiteManager.getInstance().uninitialize();
            PatrolManager.getInstance().uninitialize();
            SiteDbRepository.getInstance().uninitialize();
            ServerDbRepository.getInstance().uninitialize();
            BatteryManager.getInstance().uninitialize();
        } catch (Exception ex) {
            Log.error(ex);
        }

        // Clearing the flag lets start run the full startup again.
        _isStarted = false;

        Log.info("------------------------------Uninitialized-----------------------------------------");
    }

    /**
     * Runs only while _isStarted is false. Later steps read what init set up; for example,
     * restoreConfig and restoreOldStatusIfNecessary read the site list from SiteManager.
     */
    public void start(Context context) {
        if (!_isStarted) {
            Log.info("------------------------------Starting-----------------------------------------");

            // Stored first so that connectionListener has a context when sites connect.
            _context = context;
            init(context);
            restoreConfig(context);
            restoreXmlWebPages();
            addAlarmSoundNotification(context);
            restoreOldStatusIfNecessary(context);
            listenSosButtons();
            listenFlicButton();
            _isStarted = true;

            Log.info("------------------------------Started-----------------------------------------");
        }
    }

    /**
     * Either uninitializes at once or, when an exit status is configured and at least one non-null
     * site exists, leaves uninit to siteStatusDone. Until then _isStarted stays true, so a second
     * stop call runs this block again.
     */
    public void stop(Context context) {
        if (_isStarted) {
            Log.info("------------------------------Stopping-----------------------------------------");

            boolean uninitialize = true;
            try {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (preferences.getBoolean(context.getResources().getString(R.string.pref_status_change_on_exit), false)) {
                    String userStatusIdString = preferences.getString(context.getResources().getString(R.string.pref_status_on_exit), null);
                    if (userStatusIdString != null) {
                        // The exit status is kept as a string preference. A non-numeric value
                        // throws here and is caught below, leaving uninitialize true so that
                        // teardown happens at once.
                        int userStatusId = Integer.parseInt(userStatusIdString);
                        final List<Site> sites = SiteManager.getInstance().getSiteList();
                        if (sites != null) {
                            // The counter holds the full list size before any status task is
                            // started, so each completion counts down from that total.
                            SiteStatusCounter = sites.size();
                            for (Site site : sites) {
                                if (site != null) {
                                    // Uninitialization is left to the user status callbacks
                                    uninitialize = false;
                                    // The site's current status is saved as the start status so
                                    // that the next start can restore it. Every site writes the
                                    // same key, so the stored value is that of the last non-null
                                    // site in the list.
                                    final int currentUserStatusId = UserStatusRepository.getInstance().getCurrentUserStatusId(site.getId());
                                    final SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt(context.getResources().getString(R.string.pref_status_on_start), currentUserStatusId);
                                    editor.apply();

                                    setUserStatusAndStop(context, site.getId(), userStatusId);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.error(ex);
            }

            // uninitialize is still true here when the preference is off, no exit status is set,
            // the list is null or empty, or an exception occurred before the first non-null site.
            if (uninitialize) {
                uninit(context);
            }

            // Logged when stop returns, which may come before the deferred uninit has run.
            Log.info("------------------------------Stopped-----------------------------------------");
        }
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        // Created on the first request and reused afterwards, so all callers share one store for
        // as long as this application object lives.
        if (mViewModelStore == null) {
            mViewModelStore = new ViewModelStore();
        }
        return mViewModelStore;
    }

    // endregion --------------------------------------------------------- Methods
}
