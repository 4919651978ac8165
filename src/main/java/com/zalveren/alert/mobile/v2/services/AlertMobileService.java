/*
 * Runs an Android foreground service that listens to the SiteManager singleton for messages,
 * events, alarm state changes, Wi-Fi direction changes and site connection changes, and turns each
 * into a notification, a sound, a screen wake-up, an acknowledgement call or a MainActivity
 * launch. The static start and stop helpers store an enabled flag in the "MainActivity"
 * preferences and start or stop the service. onStartCommand runs the setup once, guarded by the
 * static running flag, and onDestroy runs the matching teardown. Each listener drops an item equal
 * to the last one of its kind, held in the _last fields. Alarm callbacks all go through
 * showNotification, which stops any playing sound loop by a broadcast round trip before it starts
 * a new sound or sends an acknowledgement.
 */
package com.zalveren.alert.mobile.v2.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.AlertEvent;
import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;
import com.zalveren.alert.mobile.sdk.entities.enums.WifiConnectionDirection;
import com.zalveren.alert.mobile.sdk.events.OnAlarmEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlertEventEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnServiceMessageEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.WifiConnectionListener;
import com.zalveren.alert.mobile.sdk.tasks.AckCallAsyncTask;
import com.zalveren.alert.mobile.v2.AlertMobileApp;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.activities.MainActivity;
import com.zalveren.alert.mobile.v2.entities.Server;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.helpers.NotificationHelper;
import com.zalveren.alert.mobile.v2.helpers.PreferenceHelper;
import com.zalveren.alert.mobile.v2.interfaces.AlertListener;
import com.zalveren.alert.mobile.v2.managers.AppSecurityManager;
import com.zalveren.alert.mobile.v2.managers.BatteryManager;
import com.zalveren.alert.mobile.v2.managers.PatrolManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.zalveren.alert.mobile.v2.receivers.SOSReceiver;
import com.zalveren.alert.mobile.v2.receivers.StopSoundReceiver;
import com.zalveren.alert.mobile.v2.tasks.PlaySoundAndVibrateAsyncTask;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registered with SiteManager as alert, Wi-Fi and site listener during setup and removed during
 * teardown. Its callbacks share the dedup fields and the connection-lost handler, so they assume
 * they are delivered one at a time.
 */
public class AlertMobileService extends Service implements AlertListener , WifiConnectionListener, SiteManager.SiteManagerListener {


    // region ATTRIBUTES

    private static final Logger Log = LogManager.getLogger(AlertMobileService.class.getName());
    /**
     * Set by the constructor to the most recently constructed service and never cleared, so it is
     * null until Android first creates the service and may still point to a destroyed one
     * afterwards.
     */
    private static AlertMobileService instance;
    /**
     * Static, so it outlives a single service object. The finally blocks set it to true even when
     * setup throws partway, and to false even when teardown throws, which lets each phase run at
     * most once per start and stop cycle.
     */
    private static boolean running = false;
    private ComponentName _sosReceiver;
    /**
     * Compared on date and id in onServiceMessage.
     */
    private ServiceMessage _lastMessage; // I hate to have that but Alert send the same Alarm state multiple time if the same alert is define multiple time
    /**
     * Compared on date and message text in onAlertEvent.
     */
    private AlertEvent _lastEvent; // I hate to have that but Alert send the same Alarm state multiple time if the same alert is define multiple time
    /**
     * Compared on date and message text in onAlertEventReset, and kept apart from _lastEvent so
     * that a reset is never taken for a repeat of its raise.
     */
    private AlertEvent _lastEventReset; // I hate to have that but Alert send the same Alarm state multiple time if the same alert is define multiple time
    /**
     * Shared by onAlarm and onInformationAlarm and compared on alarm time, state and id, so an
     * information alarm equal to the last regular alarm is dropped, and the reverse.
     */
    private Alarm _lastAlarm; // I hate to have that but Alert send the same Alarm state multiple time if the same alert is define multiple time
    /**
     * Shared by onAlarmReset and onInformationAlarmReset and compared on reset time, state and id.
     */
    private Alarm _lastAlarmReset; // I hate to have that but Alert send the same Alarm state multiple time if the same alert is define multiple time
    /**
     * Shared by onAlarmAck and onInformationAlarmAck and compared on ack time, state and id.
     */
    private Alarm _lastAlarmAck; // I hate to have that but Alert send the same Alarm state multiple time if the same alert is define multiple time
    /**
     * Created during setup without a Looper argument, so posted connection-lost runnables run on
     * the thread that ran setup. stopService clears every pending runnable on it with a null
     * token.
     */
    private Handler _connectionLostHandler;
    /**
     * Holds one token object per site id, created lazily and reused, so every runnable posted for
     * a site shares it and can be cancelled on its own without touching other sites. Entries are
     * never removed.
     */
    private final Map<Long, Object> _connectionLostTokens = new ConcurrentHashMap<>();
    // endregion

    // region CONSTRUCTORS

    public AlertMobileService() {
        // Publishes this object for getInstance as soon as Android constructs the service, before
        // onStartCommand.
        instance = this;
    }

    // endregion

    // region GETTERS / SETTERS
    public static AlertMobileService getInstance(){
        // Returns null if the service has never been created in this process.
        return instance;
    }
    // endregion




    public static boolean isEnabled(Context ctx){
        // Defaults to false. Any exception while reading the preferences is logged and read as
        // disabled.
        boolean value = false;

        try {
            value =  ctx.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("serviceEnabled", false);
        } catch (Exception e) {
            Log.error(e);
        }

        return value;
    }

    public static boolean isRunning(){ return running; }

    /**
     * Writes the flag with apply, so the write reaches disk asynchronously, but a read through the
     * same preferences object right after sees the new value.
     */
    private static void setEnabled(Context ctx, boolean value){
        SharedPreferences.Editor editor = ctx.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
        editor.putBoolean("serviceEnabled", value);
        editor.apply();
    }

    /**
     * When forced is true, the enabled flag is stored before the service starts, so a later
     * isEnabled check reflects the request. The START_FOREGROUND extra makes onStartCommand call
     * startService, and startService calls startForeground, which startForegroundService requires.
     */
    public static void start(Context ctx, boolean forced){
        Log.info("->start(" + ctx + ", " + forced + ")");

        if (forced)
            setEnabled(ctx, true);

        Intent intent = new Intent(ctx, AlertMobileService.class);
        intent.putExtra("START_FOREGROUND", true);
        ctx.startForegroundService(intent);
        Log.info("<-start");
    }

    /**
     * Walks every running service the ActivityManager reports and matches on the fully qualified
     * class name. It returns false when the list is empty.
     */
    private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo: runningServices) {
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())){
                return true;
            }
        }
        return false;
    }

    /**
     * When forced is true, the flag is cleared so isEnabled reports disabled. stopService on the
     * context leads to onDestroy, which runs the teardown.
     */
    public static void stop(Context ctx, boolean forced){
        Log.info("->stop(" + ctx + ", " + forced + ")");

        if (forced)
            setEnabled(ctx, false);

        ctx.stopService(new Intent(ctx, AlertMobileService.class));
        Log.info("<-stop");
    }

    /**
     * Repeats the listener and receiver setup from startService without calling startForeground.
     * It is reached from onStartCommand when the intent lacks the START_FOREGROUND extra and the
     * service is not yet running.
     */
    private void initializeService() {
        try{
            AlertMobileApp.getInstance().start(this);

            SiteManager.getInstance().addOnAlertListener(this);
            SiteManager.getInstance().addOnWifiConnectionListener(this);
            SiteManager.getInstance().addSiteManagerListener(this);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The SOSReceiver component gets media button events while the service is running. It
            // is unregistered in stopService with the same ComponentName.
            _sosReceiver = new ComponentName(getPackageName(), SOSReceiver.class.getName());
            if (audioManager != null)
                audioManager.registerMediaButtonEventReceiver(_sosReceiver);

            // A Handler built without a Looper binds to the calling thread's Looper. Service
            // callbacks normally run on the main thread.
            _connectionLostHandler = new Handler();

        } catch (Exception e) {
            Log.error(e);
        } finally {
            running = true;
        }
    }

    /**
     * Does nothing when running is already true, so repeated start intents neither promote the
     * service again nor register the listeners twice.
     */
    private void startService() {
        Log.info("->startService()");

        if (!running){

            try{
                // The helper is initialized before it builds the persistent app notification that
                // startForeground needs.
                NotificationHelper.getInstance().initialize(this);
                Notification notification = NotificationHelper.getInstance().createAppNotification(getText(R.string.restore_app).toString());
                // On API 29 and higher, the data-sync foreground service type is passed with the
                // notification. Older releases use the two-argument overload.
                if (Build.VERSION.SDK_INT >= 29) {
                    startForeground(R.string.app_name, notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    // Before Android 10, simpler startForeground call
                    startForeground(R.string.app_name, notification);
                }

            } catch (Exception e) {
                Log.error(e);
            }

            // A failure in startForeground is logged and does not stop the listener setup below,
            // which has its own try block.
            try{
                AlertMobileApp.getInstance().start(this);

                SiteManager.getInstance().addOnAlertListener(this);
                SiteManager.getInstance().addOnWifiConnectionListener(this);
                SiteManager.getInstance().addSiteManagerListener(this);
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                _sosReceiver = new ComponentName(getPackageName(), SOSReceiver.class.getName());
                if (audioManager != null)
                    audioManager.registerMediaButtonEventReceiver(_sosReceiver);

                _connectionLostHandler = new Handler();

            } catch (Exception e) {
                Log.error(e);
            } finally {
                running = true;
            }
        }

        Log.info("<-startService");
    }

    /**
     * Teardown runs in this order: cancel pending connection-lost runnables so none fire during
     * shutdown, stop the app, detach this listener from SiteManager before the managers are
     * uninitialized, uninitialize each manager only if its flag shows it was initialized, then
     * release servers, notifications and the media button receiver.
     */
    private void stopService(){
        Log.info("->stopService()");

        if (running) {
            try {
                if (_connectionLostHandler != null)
                    _connectionLostHandler.removeCallbacksAndMessages(null);

                AlertMobileApp.getInstance().stop(this);

                SiteManager.getInstance().removeSiteManagerListener(this);
                SiteManager.getInstance().removeOnWifiConnectionListener(this);
                SiteManager.getInstance().removeOnAlertListener(this);

                if (SiteManager.getInstance()._isInitialized)
                    SiteManager.getInstance().uninitialize();

                if (BatteryManager.getInstance().mIsInitialized)
                    BatteryManager.getInstance().uninitialize();

                if (AppSecurityManager.getInstance().mIsInitialized)
                    AppSecurityManager.getInstance().uninitialize();

                if (PatrolManager.getInstance().mIsInitialized)
                    PatrolManager.getInstance().uninitialize();

                // The site list is read after SiteManager.uninitialize. Each connected server of
                // each site is uninitialized, and a null list at either level is skipped.
                List<Site> sites = SiteManager.getInstance().getSiteList();
                if (sites != null && sites.size() > 0) {
                    for (Site site : sites) {
                        List<Server> servers = site.getServerListConnected();
                        if (servers != null)
                            for (Server server : servers) {
                                server.uninitialize();

                            }
                    }
                }

                NotificationHelper.getInstance().closeAppNotif();
                NotificationHelper.getInstance().uninitialize();

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null)
                    audioManager.unregisterMediaButtonEventReceiver(_sosReceiver);

                // Passing true removes the persistent app notification together with the
                // foreground state.
                stopForeground(true);
                stopSelf();

            } catch (Exception e) {
                Log.error(e);
            }
            finally {
                // Cleared even when teardown threw, so a later startService runs the full setup
                // again.
                running = false;
            }
        }

        Log.info("<-stopService");
    }

    /**
     * Acts only when the screen wake-up preference is on and the screen is off. Both wake locks
     * have a 10 s timeout (10 * 1000 ms) and release themselves without an explicit release call.
     * ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it on for a short
     * while after release.
     */
    private void checkAndWakeUpScreen(){
        Log.debug("->checkAndWakeUpScreen()");

        try {
            boolean wakeUp = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.pref_notif_screen_wake_up), false);
            if (wakeUp) {
                PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                if(pm != null) {
                    if(!pm.isScreenOn()){
                        PowerManager.WakeLock screenLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), getClass().getName());
                        screenLock.acquire(10 * 1000L);

                        PowerManager.WakeLock keyguardLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                        keyguardLock.acquire(10 * 1000L);
                    }
                }

            }
        } catch (Exception e) {
            Log.error(e);
        }

        Log.debug("<-checkAndWakeUpScreen");
    }

    /**
     * Synchronized on the service. Each call registers its own one-shot local receiver and then
     * broadcasts the stop request. The receiver unregisters itself on the first confirmation and
     * then runs the callback, so the callback runs at most once per call, and only if a
     * confirmation arrives.
     */
    private synchronized void cancelSoundLoopAndVibration(Runnable callback) {
        // 1. Create the callback receiver that will trigger the runnable
        BroadcastReceiver receiver = new BroadcastReceiver() {
            // Runs on the thread that LocalBroadcastManager delivers on, so the callback also runs
            // there.
            @Override
            public void onReceive(Context context, Intent intent) {
                // 2. Unregister and clean up
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);

                // 3. Execute your runnable after confirmation
                if (callback != null) {
                    callback.run();
                }
            }
        };

        // 4. Register before sending stop signal
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, new IntentFilter("CONFIRMATION_STOP_SOUND_LOOP_AND_VIBRATION"));

        // 5. Send the stop signal
        try {
            // The explicit component targets StopSoundReceiver directly, and the action string
            // tells it which operation is asked for. A failure to send is logged, and the receiver
            // registered above stays registered.
            Intent stopIntent = new Intent(this, StopSoundReceiver.class);
            stopIntent.setAction("STOP_SOUND_LOOP_AND_VIBRATION");
            sendBroadcast(stopIntent);

        } catch (Exception e) {
            Log.error(e);
        }

        Log.info("<-cancelSoundLoopAndVibration()");
    }

    /**
     * Does nothing for an unknown site id. The device number comes from default preferences and
     * may be null, and the task is executed only if the site returns one.
     */
    private void ackCall(long siteId, long serverId) {
        Log.info("->ackCall(" + siteId + ", " + serverId + ")");

        try {
            Site site = SiteManager.getInstance().getSite(siteId);
            if(site != null){
                AckCallAsyncTask task = site.ackCallAsync(null, serverId, PreferenceManager.getDefaultSharedPreferences(this).getString(getResources().getString(R.string.device_number), null), true, null, null);
                if (task != null)
                    task.execute();
            }
        } catch (Exception e) {
            Log.error(e);
        }

        Log.info("<-ackCall");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getBooleanExtra("START_FOREGROUND", false)) {
            startService();
        }

        // After startService this check fails, because startService always leaves running true, so
        // setup never runs twice.
        if (!running) {
            initializeService();
        }


        return START_STICKY;
    }

    @Override
    public void onLowMemory() {
        Log.warn("->onLowMemory()");
        super.onLowMemory();
        Log.warn("<-onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        Log.warn("->onTrimMemory(" + level + ")");
        super.onTrimMemory(level);
        Log.warn("<-onTrimMemory");
    }

    /**
     * Teardown runs after super.onDestroy, and running guards it so it is not repeated.
     */
    @Override
    public void onDestroy() {
        Log.info("->onDestroy()");

        super.onDestroy();
        stopService();

        Log.info("<-onDestroy");
    }


    @Override
    public void onServiceMessage(Object o, OnServiceMessageEventArgs event) {
        Log.debug("->onServiceMessage(" + o + "," + event + ")");

        // A null event or message skips everything except the exit log.
        if(event != null && event.getMessage() != null){
            try {

                ServiceMessage sm = event.getMessage();

                if(_lastMessage != null && _lastMessage.getDate().equals(sm.getDate()) && _lastMessage.getId() == sm.getId()){
                    Log.debug("New Message is the same as the last one (probably same Alert defined multiple time), ignoring.");
                    return;
                }

                checkAndWakeUpScreen();

                // The message is recorded before it is processed, so a repeat is dropped even if
                // the handling below throws.
                _lastMessage = sm;

                // The cast has no instanceof check. Any other type throws ClassCastException,
                // which the catch at the end logs.
                Site site = (Site)o;

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

                if(pref.getBoolean(getResources().getString(R.string.call_message_auto_ack), true)){
                    ackCall(site.getId(), event.getServerId());
                }

                boolean useAndroidNotif = pref.getBoolean(getResources().getString(R.string.pref_notif_android), false);
                if(useAndroidNotif){
                    NotificationHelper.getInstance().createMessageNotification(site, event.getServerId(), event.getMessage());
                }
                else{
                    if (event.getMessage() != null) {
                        String content = event.getMessage().getMessage();
                        // A non-empty sender name is put in front of the text. For example, sender
                        // "Guard" and text "Door open" give "Guard: Door open".
                        if (event.getMessage().getSenderName() != null && !event.getMessage().getSenderName().isEmpty()) {
                            content = event.getMessage().getSenderName() + ": " + content;
                        }
                        NotificationHelper.getInstance().updateAppNotifContent(content);
                    }

                    String soundUri = pref.getString(getResources().getString(R.string.message_sound_notification), null);
                    // A null or empty preference falls back to the system default notification
                    // ringtone URI.
                    if(soundUri == null || soundUri.isEmpty()){
                        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        soundUri = defaultRingtoneUri.toString();
                    }

                    try{
                        // As the constructor call in showNotification shows, the third argument is
                        // the loop flag and the fourth the vibration time, so this plays once with
                        // vibration time 1.
                        PlaySoundAndVibrateAsyncTask playSoundTask = new PlaySoundAndVibrateAsyncTask(this, soundUri, false, 1, false);
                        playSoundTask.execute();
                    }
                    catch (Exception e){
                        Log.warn(e);
                    }

                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // MainActivity tells the payload kinds apart by this number: 1 for messages
                    // here, 2 for events, 3 for alarms and 5 for a lost site connection.
                    intent.putExtra("BUNDLE_TYPE", 1);
                    intent.putExtra("BUNDLE_SITE_ID", site.getId());
                    intent.putExtra("BUNDLE_SERVER_ID", event.getServerId());
                    intent.putExtra("BUNDLE_MESSAGE", event.getMessage());

                    startActivity(intent);
                }


            } catch (Exception e) {
                Log.error(e);
            }
        }

        Log.debug("<-onServiceMessage");
    }

    @Override
    public void onAlertEvent(Object o, OnAlertEventEventArgs event) {
        Log.debug("->onAlertEvent(" + o + "," + event + ")");

        // Ignores events from senders other than Site and null payloads.
        if (o instanceof Site && event != null && event.getEvent() != null) {
            try{
                AlertEvent alertEvent = event.getEvent();

                if(_lastEvent != null && _lastEvent.getDate().equals(alertEvent.getDate()) && Objects.equals(_lastEvent.getMessage(), alertEvent.getMessage())){
                    Log.debug("New Event is the same as the last one (probably same Alert defined multiple time), ignoring.");
                    return;
                }

                _lastEvent = alertEvent;

                Site site = (Site) o;

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

                if(pref.getBoolean(getResources().getString(R.string.call_message_auto_ack), true)){
                    ackCall(site.getId(), event.getServerId());
                }

                boolean useAndroidNotif = pref.getBoolean(getResources().getString(R.string.pref_notif_android), false);
                if(useAndroidNotif){
                    NotificationHelper.getInstance().createEventNotification(site, event.getServerId(), event.getEvent());
                }
                else{
                    if (event.getEvent() != null) {
                        String content = event.getEvent().getMessage();
                        NotificationHelper.getInstance().updateAppNotifContent(content);
                    }

                    String soundUri = pref.getString(getResources().getString(R.string.message_sound_notification), null);
                    if(soundUri == null || soundUri.isEmpty()){
                        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        soundUri = defaultRingtoneUri.toString();
                    }

                    try{
                        PlaySoundAndVibrateAsyncTask playSoundTask = new PlaySoundAndVibrateAsyncTask(this, soundUri, false, 1, false);
                        playSoundTask.execute();
                    }
                    catch (Exception e){
                        Log.warn(e);
                    }

                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("BUNDLE_TYPE", 2);
                    intent.putExtra("BUNDLE_SITE_ID", site.getId());
                    intent.putExtra("BUNDLE_SERVER_ID", event.getServerId());
                    intent.putExtra("BUNDLE_EVENT", event.getEvent());

                    startActivity(intent);
                }

            } catch (Exception e) {
                Log.error(e);
            }
        }

        Log.debug("<-onAlertEvent");
    }

    @Override
    public void onAlertEventReset(Object o, OnAlertEventEventArgs event) {
        Log.debug("->onAlertEventReset(" + o + "," + event + ")");

        if (o instanceof Site && event != null && event.getEvent() != null) {

            AlertEvent alertEvent = event.getEvent();

            // The dedup check runs outside the try block, so an exception here propagates to the
            // caller instead of being logged.
            if(_lastEventReset != null && _lastEventReset.getDate().equals(alertEvent.getDate()) && Objects.equals(_lastEventReset.getMessage(), alertEvent.getMessage())){
                Log.debug("New Event is the same as the last one (probably same Alert defined multiple time), ignoring.");
                return;
            }

            checkAndWakeUpScreen();

            _lastEventReset = alertEvent;

            try{
                Site site = (Site) o;

                ackCall(site.getId(), event.getServerId());

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                if(pref.getBoolean(getResources().getString(R.string.pref_notif_android), false)){
                    NotificationHelper.getInstance().createEventNotification(site, event.getServerId(), event.getEvent());
                }
                else{
                    if (event.getEvent() != null) {
                        String content = event.getEvent().getMessage();
                        NotificationHelper.getInstance().updateAppNotifContent(content);
                    }

                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("BUNDLE_SITE_ID", site.getId());
                    intent.putExtra("BUNDLE_SERVER_ID", event.getServerId());
                    intent.putExtra("BUNDLE_TYPE", 2);
                    intent.putExtra("BUNDLE_EVENT", event.getEvent());

                    startActivity(intent);
                }

            } catch (Exception e) {
                Log.error(e);
            }
        }

        Log.debug("<-onAlertEventReset");
    }

    @Override
    public void onAlarm(Object o, OnAlarmEventArgs event) {

        Log.debug("->onAlarm(" + o + "," + event + ")");



        if (o instanceof Site && event != null && event.getAlarm() != null) {

            Site site = (Site) o;
            Alarm alarm = event.getAlarm();

            if(_lastAlarm != null && _lastAlarm.getAlarmTime().equals(alarm.getAlarmTime()) && _lastAlarm.getAlarmState().equals(alarm.getAlarmState()) && _lastAlarm.getId() == alarm.getId()){
                Log.debug("New alarm is the same as the last one (probably same Alert defined multiple time), ignoring.");
                return;
            }

            checkAndWakeUpScreen();

            _lastAlarm = alarm;

            showNotification(site, event.getServerId(), alarm);

            // The exit log is written only when the alarm was handled, not when it was dropped or
            // filtered.
            Log.debug("<-onAlarm");
        }
    }

    @Override
    public void onAlarmReset(Object o, OnAlarmEventArgs event) {
        Log.debug("->onAlarmReset(" + o + "," + event + ")");

        if (o instanceof Site && event != null && event.getAlarm() != null) {

            Site site = (Site) o;
            Alarm alarm = event.getAlarm();

            if(_lastAlarmReset != null && _lastAlarmReset.getResetTime().equals(alarm.getResetTime()) && _lastAlarmReset.getAlarmState().equals(alarm.getAlarmState()) && _lastAlarmReset.getId() == alarm.getId()){
                Log.debug("New alarm is the same as the last one (probably same Alert defined multiple time), ignoring.");
                return;
            }

            _lastAlarmReset = alarm;

            checkAndWakeUpScreen();

            showNotification(site, event.getServerId(), alarm);

            Log.debug("<-onAlarmReset");
        }
    }

    @Override
    public void onAlarmAck(Object o, OnAlarmEventArgs event) {
        Log.debug("->onAlarmAck(" + o + "," + event + ")");

        if (o instanceof Site && event != null && event.getAlarm() != null) {

            Site site = (Site) o;
            Alarm alarm = event.getAlarm();

            if(_lastAlarmAck != null && _lastAlarmAck.getAckTime().equals(alarm.getAckTime()) && _lastAlarmAck.getAlarmState().equals(alarm.getAlarmState()) && _lastAlarmAck.getId() == alarm.getId()){
                Log.debug("New alarm is the same as the last one (probably same Alert defined multiple time), ignoring.");
                return;
            }

            _lastAlarmAck = alarm;
            checkAndWakeUpScreen();

            showNotification(site, event.getServerId(), alarm);
        }
    }

    @Override
    public void onInformationAlarm(Object o, OnAlarmEventArgs event) {
        Log.debug("->onInformationAlarm(" + o + "," + event + ")");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useAndroidNotif = pref.getBoolean(getResources().getString(R.string.pref_notif_android), false);
        if(!useAndroidNotif && o instanceof Site && event != null && event.getAlarm() != null) {

            Site site = (Site) o;
            Alarm alarm = event.getAlarm();

            if(_lastAlarm != null && _lastAlarm.getAlarmTime().equals(alarm.getAlarmTime()) && _lastAlarm.getAlarmState().equals(alarm.getAlarmState()) && _lastAlarm.getId() == alarm.getId()){
                Log.debug("New alarm is the same as the last one (probably same Alert defined multiple time), ignoring.");
                return;
            }

            _lastAlarm = alarm;
            showNotification(site, event.getServerId(), alarm);
        }

        Log.debug("<-onInformationAlarm");
    }

    @Override
    public void onInformationAlarmReset(Object o, OnAlarmEventArgs event) {
        Log.debug("->onInformationAlarmReset(" + o + "," + event + ")");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useAndroidNotif = pref.getBoolean(getResources().getString(R.string.pref_notif_android), false);
        if(!useAndroidNotif && o instanceof Site && event != null && event.getAlarm() != null) {
            Site site = (Site) o;
            Alarm alarm = event.getAlarm();

            if(_lastAlarmReset != null && _lastAlarmReset.getResetTime().equals(alarm.getResetTime()) && _lastAlarmReset.getAlarmState().equals(alarm.getAlarmState()) && _lastAlarmReset.getId() == alarm.getId()){
                Log.debug("New alarm is the same as the last one (probably same Alert defined multiple time), ignoring.");
                return;
            }

            _lastAlarmReset = alarm;

            showNotification(site, event.getServerId(), alarm);
        }

        Log.debug("<-onInformationAlarmReset");
    }

    @Override
    public void onInformationAlarmAck(Object o, OnAlarmEventArgs event) {
        Log.debug("->onInformationAlarmAck(" + o + "," + event + ")");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useAndroidNotif = pref.getBoolean(getResources().getString(R.string.pref_notif_android), false);
        if(!useAndroidNotif) {
            if(o instanceof Site && event != null && event.getAlarm() != null) {
                Site site = (Site) o;
                Alarm alarm = event.getAlarm();

                if(_lastAlarmAck != null && _lastAlarmAck.getAckTime().equals(alarm.getAckTime()) && _lastAlarmAck.getAlarmState().equals(alarm.getAlarmState()) && _lastAlarmAck.getId() == alarm.getId()){
                    Log.debug("New alarm is the same as the last one (probably same Alert defined multiple time), ignoring.");
                    return;
                }

                _lastAlarmAck = alarm;
                showNotification(site, event.getServerId(), alarm);
            }

            Log.debug("<-onInformationAlarmAck");
        }
    }

    /**
     * Synchronized on the service. When Android notifications are off, it first picks the sound,
     * loop, vibration and auto-ack for the alarm state. For example, ActiveNoAck with auto-ack off
     * and unmasked takes the priority's sound, vibration and loop, then stops the current loop and
     * plays. With auto-ack on, the sound becomes null and the vibration 0, and the ack is sent
     * after the loop is confirmed stopped.
     */
    private synchronized void showNotification(Site site, long serverId, Alarm alarm){
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

            boolean useAndroidNotif = pref.getBoolean(getResources().getString(R.string.pref_notif_android), false);
            if(useAndroidNotif){
                NotificationHelper.getInstance().createAlarmNotification(site, serverId, alarm);
            }
            else
            {
                String soundUri = null;
                boolean soundLoop = false;
                int vibrationTime = 0;
                boolean autoAck = false;
                // The auto-ack preferences have different defaults: false for ActiveNoAck and true
                // for ActiveAck and InactiveNoAck. InactiveAck always sends an ack and has no
                // auto-ack preference.
                switch (alarm.getAlarmState()){
                    case ActiveNoAck:
                        // The helper is reloaded so the per-priority sound, vibration and loop
                        // values reflect the current settings.
                        PreferenceHelper.getInstance().Reload(this);
                        soundUri = PreferenceHelper.getInstance().getSoundForPriority(alarm.getPriority());
                        vibrationTime = PreferenceHelper.getInstance().getVibrationTimeForPriority(alarm.getPriority());


                        autoAck = pref.getBoolean(getResources().getString(R.string.call_alarm_auto_ack), false);

                        // For a masked alarm, the sound chosen above is still set but never
                        // played, because the playback block below also checks isMasked.
                        if(!alarm.isMasked()) {
                            if (!autoAck) {
                                soundLoop = PreferenceHelper.getInstance().getSoundLoopForPriority(alarm.getPriority());
                                NotificationHelper.getInstance().updateAppNotifContent(alarm.getMessage());
                            }
                            else {
                                soundUri = null;
                                vibrationTime = 0;
                                cancelSoundLoopAndVibration(() -> {
                                    ackCall(site.getId(), serverId);
                                });
                            }
                        }

                        break;
                    case ActiveAck:
                        PreferenceHelper.getInstance().Reload(this);
                        autoAck = pref.getBoolean(getResources().getString(R.string.call_acknowledgment_auto_ack), true);
                        if(!alarm.isMasked()){
                            if(!autoAck){

                                soundUri = pref.getString(getResources().getString(R.string.call_acknowledgment_auto_ack_sound), null);
                                NotificationHelper.getInstance().updateAppNotifContent(alarm.getAckMessage());
                            }
                            else {
                                // The ack is sent only once the running loop is confirmed stopped,
                                // so the acknowledgement does not overlap the old sound.
                                cancelSoundLoopAndVibration(() -> {
                                    ackCall(site.getId(), serverId);
                                });
                            }
                        }

                        break;
                    case InactiveNoAck:
                        PreferenceHelper.getInstance().Reload(this);
                        autoAck = pref.getBoolean(getResources().getString(R.string.call_reset_auto_ack), true);
                        if(!alarm.isMasked()) {
                            if (!autoAck) {
                                soundUri = pref.getString(getResources().getString(R.string.call_reset_auto_ack_sound), null);
                                NotificationHelper.getInstance().updateAppNotifContent(alarm.getResetMessage());
                            }
                            else {
                                cancelSoundLoopAndVibration(() -> {
                                    ackCall(site.getId(), serverId);
                                });
                            }
                        }

                        break;
                    case InactiveAck:
                        PreferenceHelper.getInstance().Reload(this);
                        soundUri = pref.getString(getResources().getString(R.string.call_reset_auto_ack_sound), null);
                        // Sends the ack at once, with no stop confirmation, even for masked
                        // alarms.
                        ackCall(site.getId(), serverId);

                        break;
                    default:
                        Log.warn("Alarm state unknown");
                        break;
                }

                try{

                    // The check and set of the in-progress flag share one lock, so only one
                    // stop-then-play sequence is pending at a time. Sounds for alarms arriving
                    // meanwhile are dropped, not queued.
                    synchronized (lock) {
                        if (!alarm.isMasked()) {
                            if (!isOperationInProgress) {
                                isOperationInProgress = true;
                                // The values are copied to effectively final locals because the
                                // lambda below captures them.
                                String finalSoundUri = soundUri;
                                boolean finalSoundLoop = soundLoop;
                                int finalVibrationTime = vibrationTime;
                                cancelSoundLoopAndVibration(() -> {
                                    try {
                                        synchronized (lock) {
                                            if (finalSoundUri != null) {
                                                PlaySoundAndVibrateAsyncTask playSoundTask = new PlaySoundAndVibrateAsyncTask(this, finalSoundUri, finalSoundLoop, finalVibrationTime, false);
                                                // Runs on the thread pool executor so the sound task
                                                // does not wait behind tasks queued with plain
                                                // execute on the serial default executor.
                                                playSoundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            }
                                        }
                                    } finally {
                                        // Make sure to reset the flag even if an exception occurs
                                        isOperationInProgress = false;
                                    }
                                });
                            }
                        }
                    }
                }
                catch (Exception e){
                    Log.warn(e);
                }

                // MainActivity is opened with type 3 for every non-Android-notification alarm,
                // including masked ones and those whose sound was skipped.
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("BUNDLE_TYPE", 3);
                intent.putExtra("BUNDLE_SITE_ID", site.getId());
                intent.putExtra("BUNDLE_SERVER_ID", serverId);
                intent.putExtra("BUNDLE_ALARM", alarm);

                startActivity(intent);
            }
        } catch (Exception e) {
            Log.error(e);
        }

    }

    @Override
    public void onWifiConnectionChanged(Object o, WifiConnectionDirection wifiConnectionDirection) {
        Log.debug("->onWifiConnectionChanged(" + o + "," + wifiConnectionDirection + ")");


        try {
            switch (wifiConnectionDirection) {

                case DeviceToAlert:
                    NotificationHelper.getInstance().updateAppNotifIcon(R.drawable.logo_new_white);
                    break;
                case AlertToDevice:
                    NotificationHelper.getInstance().updateAppNotifIcon(R.drawable.logo_new_white);
                    break;
                case Both:
                    NotificationHelper.getInstance().updateAppNotifIcon(R.drawable.logo_new_white);
                    break;
                default:
                    NotificationHelper.getInstance().updateAppNotifIcon(R.drawable.logo_new_white);
                    break;
            }
        } catch (Exception e) {
            Log.error(e);
        }

        Log.debug("<-onWifiConnectionChanged");
    }

    @Override
    public void onSiteCreated(long siteId) {


    }

    @Override
    public void onSiteUpdated(long siteId) {


    }

    @Override
    public void onSiteDeleted(long siteId) {

    }

    @Override
    public void onSiteStateChanged(long siteId, boolean state) {

        try{
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            if(pref.getBoolean(getResources().getString(R.string.pref_gen_site_connection_lost_alarm), false)) {

                Site site = SiteManager.getInstance().getSite(siteId);
                if(site != null){

                    boolean useAndroidNotification = pref.getBoolean(getResources().getString(R.string.pref_notif_android), false);
                    String tag = site.getName();
                    int id = site.hashCode();

                    if (!state) {
                        // The delay is read in seconds, negative values are clamped to 0, then it
                        // is converted to milliseconds. For example, 30 becomes 30000, and the
                        // runnable runs at uptimeMillis() + 30000.
                        int siteConnectionDelay = pref.getInt(getResources().getString(R.string.pref_gen_site_connection_lost_delay), getResources().getInteger(R.integer.pref_gen_site_connection_lost_delay_default));
                        if(siteConnectionDelay < 0 )
                            siteConnectionDelay = 0;

                        siteConnectionDelay *= 1000;


                        // Each false state posts one more runnable under the site's token.
                        // Repeated losses without a restore in between all fire.
                        // useAndroidNotification is captured when the loss is reported, not when
                        // the runnable runs.
                        _connectionLostHandler.postAtTime(new Runnable() {
                            @Override
                            public void run() {

                                // The title is the site name followed by ": Connection lost", for
                                // example "Plant A: Connection lost".
                                String title = String.format("%s: Connection lost", site.getName());

                                Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

                                if(useAndroidNotification) {

                                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(AlertMobileService.this, "CHANNEL_SITE_CONNECTION_LOST");
                                    builder.setSmallIcon(R.drawable.ic_dialog_alert);
                                    builder.setContentTitle(site.getName());
                                    builder.setContentText(title);
                                    builder.setAutoCancel(true);
                                    if(defaultRingtoneUri != null) {
                                        // The system alarm ringtone plays on the alarm stream, not
                                        // the notification stream, when the notification is
                                        // posted.
                                        builder.setSound(defaultRingtoneUri, AudioManager.STREAM_ALARM);
                                    }

                                    Intent intent = new Intent(AlertMobileService.this, MainActivity.class);
                                    // FLAG_IMMUTABLE is required for PendingIntents on recent
                                    // Android releases. Request code 0 means every connection-lost
                                    // notification shares the same PendingIntent.
                                    PendingIntent pendingIntent = PendingIntent.getActivity(AlertMobileService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                                    builder.setContentIntent(pendingIntent);

                                    Notification siteNotif = builder.build();
                                    if (notificationManager != null) {
                                        notificationManager.notify(tag, id, siteNotif);
                                    }
                                }
                                else {

                                    Intent intent = new Intent(AlertMobileService.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Type 5 tells MainActivity that a site connection was lost,
                                    // and it is given only the site id.
                                    intent.putExtra("BUNDLE_TYPE", 5);
                                    intent.putExtra("BUNDLE_SITE_ID", site.getId());

                                    startActivity(intent);
                                }
                            }
                        }, _connectionLostTokens.computeIfAbsent(siteId, k -> new Object()), SystemClock.uptimeMillis() + siteConnectionDelay);
                    }
                    else {
                        // This clears the pending connection-lost runnables for this site only.
                        Object connectionLostToken = _connectionLostTokens.get(siteId);
                        // A site that never lost its connection has no token, so nothing is
                        // removed. Only when Android notifications are on is the earlier
                        // notification cancelled, and an activity already opened stays open.
                        if (connectionLostToken != null)
                            _connectionLostHandler.removeCallbacksAndMessages(connectionLostToken);

                        if (useAndroidNotification) {
                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            if (notificationManager != null) {
                                notificationManager.cancel(tag, id);
                            }
                        }
                    }
                }
            }

        }
        catch (Exception e){
            Log.error(e);
        }
    }

    /**
     * Guards the in-progress flag check and set in showNotification and the start of playback
     * inside the stop callback.
     */
    private final Object lock = new Object();
    /**
     * Volatile because the callback's finally block resets it outside the lock, and the next
     * showNotification call must see that reset.
     */
    private volatile boolean isOperationInProgress = false;
    private Handler handler = new Handler();






}
