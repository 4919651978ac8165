/*
 * Builds and posts the app's Android notifications: one persistent app-status notification, one
 * notification per message or event, and one notification per site for alarm calls. Call
 * initialize first. It stores the Context and the NotificationManagerCompat and registers the
 * channel groups and channels that every later builder names by ID. Most public methods check the
 * initialized flag and throw InvalidObjectException when it is unset. Alarm state is kept in a
 * per-site list of active, unacknowledged alarms, which feeds the inbox lines and count of that
 * site's single notification. Depending on preferences, incoming alarms, messages and events can
 * instead be acknowledged on the server at once.
 */
package com.zalveren.alert.mobile.v2.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.AlertEvent;
import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;
import com.zalveren.alert.mobile.sdk.tasks.AckCallAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.activities.MainActivity;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.zalveren.alert.mobile.v2.receivers.AckCallReceiver;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationHelper {

    private static final Logger Log = LogManager.getLogger(NotificationHelper.class.getName());
    /**
     * Held as a process-wide singleton; getInstance is synchronized so concurrent first calls
     * still create only one instance.
     */
    private static volatile NotificationHelper instance = null;

    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    /**
     * Private so the only way to get an instance is getInstance.
     */
    private NotificationHelper() {
    }

    /*
     * Notifs saved for each site
     */
    private Map<Long, List<Alarm>> _siteToAlarmNotifs = new HashMap<>();

    /*
     * Notification context
     */
    private Context _context;
    /**
     * Created in initialize and never cleared, so closeAppNotif and cancelAlarmNotification still
     * reach it after uninitialize, while _context becomes null.
     */
    private NotificationManagerCompat _notificationManager;

    /*
     * Initialization flags
     */
    private boolean mIsInitialized;

    /*
     * Last app notification state
     */
    private String _lastContent;
    /**
     * _lastIcon and _lastContent are saved each time an app notification is built, so
     * updateAppNotifIcon and updateAppNotif can rebuild it while changing only one part.
     */
    private int _lastIcon;

    /**
     * Create app notification channels
     */
    private void createNotificationChannels() {
        // Colors, vibration lengths and sound URIs are read from preferences once, here. Android
        // fixes a channel's sound, lights and vibration when it is first created, so later
        // preference changes do not reach an existing channel through this method.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
        //alarm group
        _notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("CHANNEL_ALARM_GROUP", _context.getString(R.string.pref_cat_alarm)));
        //event group
        _notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("CHANNEL_EVENT_GROUP", _context.getString(R.string.pref_cat_event)));
        //message group
        _notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("CHANNEL_MESSAGE_GROUP", _context.getString(R.string.pref_cat_message)));
        //other group
        _notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("CHANNEL_OTHER_GROUP", _context.getString(R.string.pref_cat_other)));

        // Every one of the five alarm-level channels uses this bundled alarm sound with the same
        // sonification attributes.
        Uri audioUri = AndroidUtils.getResourceUri(_context, R.raw.alarm);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        //alarm channels
        //channel for level 1 alarms
        NotificationChannel alcLvl1 = new NotificationChannel("CHANNEL_ALARM_LEVEL_1", _context.getString(R.string.level_1), NotificationManager.IMPORTANCE_HIGH);
        // Every alarm channel belongs to the alarm group created above, so the group must be
        // registered before its channels.
        alcLvl1.setGroup("CHANNEL_ALARM_GROUP");
        alcLvl1.enableLights(true);
        // The preference stores an ARGB int under the key named by the string resource; the color
        // resource is used only when the key is absent.
        alcLvl1.setLightColor(defaultSharedPreferences.getInt(_context.getResources().getString(R.string.alarm_very_low_priority_color), _context.getResources().getColor(R.color.alarm_very_low_priority_color)));
        alcLvl1.setSound(audioUri, audioAttributes);
        alcLvl1.enableVibration(true);
        // The pattern is {delay, vibrate} in milliseconds. The stored value is in seconds, so the
        // default 1 gives {0, 1000}: no delay, then one second of vibration.
        alcLvl1.setVibrationPattern(new long[]{0, defaultSharedPreferences.getInt(_context.getResources().getString(R.string.alarm_very_low_priority_vibration_time), 1) * 1000});
        // Bypassing Do Not Disturb takes effect only if the user grants the app policy access;
        // otherwise Android ignores it.
        alcLvl1.setBypassDnd(true);
        // Creating a channel whose ID already exists does not reset the user's changes to it, so
        // this is safe to run on every initialize.
        _notificationManager.createNotificationChannel(alcLvl1);
        //channel for level 2 alarms
        NotificationChannel alcLvl2 = new NotificationChannel("CHANNEL_ALARM_LEVEL_2", _context.getString(R.string.level_2), NotificationManager.IMPORTANCE_HIGH);
        alcLvl2.setGroup("CHANNEL_ALARM_GROUP");
        alcLvl2.enableLights(true);
        alcLvl2.setLightColor(defaultSharedPreferences.getInt(_context.getResources().getString(R.string.alarm_low_priority_color), _context.getResources().getColor(R.color.alarm_low_priority_color)));
        alcLvl2.setSound(audioUri, audioAttributes);
        alcLvl2.enableVibration(true);
        // Level 2 vibrates for 3 seconds by default: 3 * 1000 = 3000 ms.
        alcLvl2.setVibrationPattern(new long[]{0, defaultSharedPreferences.getInt(_context.getResources().getString(R.string.alarm_low_priority_vibration_time), 3) * 1000});
        alcLvl2.setBypassDnd(true);
        _notificationManager.createNotificationChannel(alcLvl2);
        //channel for level 3 alarms
        NotificationChannel alcLvl3 = new NotificationChannel("CHANNEL_ALARM_LEVEL_3", _context.getString(R.string.level_3), NotificationManager.IMPORTANCE_HIGH);
        alcLvl3.setGroup("CHANNEL_ALARM_GROUP");
        alcLvl3.enableLights(true);
        alcLvl3.setLightColor(defaultSharedPreferences.getInt(_context.getResources().getString(R.string.alarm_medium_priority_color), _context.getResources().getColor(R.color.alarm_medium_priority_color)));
        alcLvl3.setSound(audioUri, audioAttributes);
        alcLvl3.enableVibration(true);
        alcLvl3.setVibrationPattern(new long[]{0, defaultSharedPreferences.getInt(_context.getResources().getString(R.string.alarm_medium_priority_vibration_time), 3) * 1000});
        alcLvl3.setBypassDnd(true);
        _notificationManager.createNotificationChannel(alcLvl3);
        //channel for level 4 alarms
        NotificationChannel alcLvl4 = new NotificationChannel("CHANNEL_ALARM_LEVEL_4", _context.getString(R.string.level_4), NotificationManager.IMPORTANCE_HIGH);
        alcLvl4.setGroup("CHANNEL_ALARM_GROUP");
        alcLvl4.enableLights(true);
        alcLvl4.setLightColor(defaultSharedPreferences.getInt(_context.getResources().getString(R.string.alarm_high_priority_color), _context.getResources().getColor(R.color.alarm_high_priority_color)));
        alcLvl4.setSound(audioUri, audioAttributes);
        alcLvl4.enableVibration(true);
        // The level-4 default of 4 seconds becomes {0, 4000}; level 5 below defaults to 5 seconds.
        alcLvl4.setVibrationPattern(new long[]{0, defaultSharedPreferences.getInt(_context.getResources().getString(R.string.alarm_high_priority_vibration_time), 4) * 1000});
        alcLvl4.setBypassDnd(true);
        _notificationManager.createNotificationChannel(alcLvl4);
        //channel for level 5 alarms
        NotificationChannel alcLvl5 = new NotificationChannel("CHANNEL_ALARM_LEVEL_5", _context.getString(R.string.level_5), NotificationManager.IMPORTANCE_HIGH);
        alcLvl5.setGroup("CHANNEL_ALARM_GROUP");
        alcLvl5.enableLights(true);
        alcLvl5.setLightColor(defaultSharedPreferences.getInt(_context.getResources().getString(R.string.alarm_very_high_priority_color), _context.getResources().getColor(R.color.alarm_very_high_priority_color)));
        alcLvl5.setSound(audioUri, audioAttributes);
        alcLvl5.enableVibration(true);
        alcLvl5.setVibrationPattern(new long[]{0, defaultSharedPreferences.getInt(_context.getResources().getString(R.string.alarm_very_high_priority_vibration_time), 5) * 1000});
        alcLvl5.setBypassDnd(true);
        _notificationManager.createNotificationChannel(alcLvl5);

        //channel for on reset alarm
        NotificationChannel alOnReset = new NotificationChannel("CHANNEL_ALARM_ON_RESET", _context.getString(R.string.pref_call_on_reset), NotificationManager.IMPORTANCE_DEFAULT);
        alOnReset.setGroup("CHANNEL_ALARM_GROUP");
        alOnReset.enableLights(false);
        // The reset channel plays the user's chosen sound only when a non-empty URI string is
        // stored; otherwise the channel keeps Android's default notification sound.
        String sound = defaultSharedPreferences.getString(_context.getResources().getString(R.string.call_reset_auto_ack_sound), null);
        if (sound != null && !sound.isEmpty())
            alOnReset.setSound(Uri.parse(sound), audioAttributes);
        _notificationManager.createNotificationChannel(alOnReset);
        //channel for on ack alarm
        NotificationChannel alOnAck = new NotificationChannel("CHANNEL_ALARM_ON_ACK", _context.getString(R.string.pref_call_on_ack), NotificationManager.IMPORTANCE_DEFAULT);
        alOnAck.setGroup("CHANNEL_ALARM_GROUP");
        alOnAck.enableLights(false);
        // Same rule as the reset channel, using the acknowledgment sound preference.
        String soundOnAck = defaultSharedPreferences.getString(_context.getResources().getString(R.string.call_acknowledgment_auto_ack_sound), null);
        if (soundOnAck != null && !soundOnAck.isEmpty())
            alOnAck.setSound(Uri.parse(soundOnAck), audioAttributes);
        _notificationManager.createNotificationChannel(alOnAck);
        //event channel
        NotificationChannel evCl = new NotificationChannel("CHANNEL_EVENT", _context.getString(R.string.pref_cat_notification), NotificationManager.IMPORTANCE_HIGH);
        // The event and message channels use high importance so they can pop up as heads-up, but
        // they neither bypass Do Not Disturb nor show a badge.
        evCl.setGroup("CHANNEL_EVENT_GROUP");
        evCl.enableLights(false);
        evCl.setShowBadge(false);
        evCl.setBypassDnd(false);
        evCl.enableVibration(true);
        _notificationManager.createNotificationChannel(evCl);
        //message channel
        NotificationChannel msgCl = new NotificationChannel("CHANNEL_MESSAGE", _context.getString(R.string.pref_cat_notification), NotificationManager.IMPORTANCE_HIGH);
        msgCl.setGroup("CHANNEL_MESSAGE_GROUP");
        msgCl.enableLights(false);
        msgCl.setShowBadge(false);
        msgCl.setBypassDnd(false);
        msgCl.enableVibration(true);
        _notificationManager.createNotificationChannel(msgCl);
        //app channel
        NotificationChannel appCl = new NotificationChannel("CHANNEL_APP", _context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        // Low importance keeps the persistent app-status notification quiet and out of the
        // heads-up area.
        appCl.setGroup("CHANNEL_OTHER_GROUP");
        appCl.enableVibration(true);
        appCl.setShowBadge(false);
        _notificationManager.createNotificationChannel(appCl);
        //site connection lost channel
        NotificationChannel scl = new NotificationChannel("CHANNEL_SITE_CONNECTION_LOST", _context.getString(R.string.pref_gen_site_connection_lost_alarm_title), NotificationManager.IMPORTANCE_DEFAULT);
        scl.setGroup("CHANNEL_OTHER_GROUP");
        scl.setDescription(_context.getString(R.string.pref_gen_site_connection_lost_alarm_sum));
        scl.enableLights(true);
        // The site-connection-lost channel is registered here but is not used by any builder in
        // this class.
        scl.setLightColor(Color.RED);
        scl.enableVibration(true);
        scl.setShowBadge(false);
        _notificationManager.createNotificationChannel(scl);
    }

    /**
     * Create app notification
     *
     * @return the created notification
     */
    private Notification createAppNotification(int iconResId, String title, String content, Uri uri) {
        // Always builds on the low-importance app channel, so the sound set below depends on that
        // channel's settings on Android versions that use channels.
        NotificationCompat.Builder b = new NotificationCompat.Builder(_context, "CHANNEL_APP");
        b.setGroup("CHANNEL_OTHER_GROUP");
        // Saved before building, so the cache changes even when the public createAppNotification
        // only returns the notification and does not post it.
        _lastIcon = iconResId;
        _lastContent = content;
        b.setSmallIcon(iconResId);
        // Null or empty title and content are left unset rather than shown as blank lines.
        if (title != null && !title.equals(""))
            b.setContentTitle(title);
        if (content != null && !content.equals(""))
            b.setContentText(content);
        // A null uri leaves the notification silent apart from the channel's own sound.
        if (uri != null) {
            b.setSound(uri);
        }
        // Tapping opens MainActivity. Request code 0 is used each time, so every app notification
        // shares one PendingIntent.
        b.setContentIntent(PendingIntent.getActivity(_context, 0,
                new Intent(_context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        Notification n = b.build();

        // FLAG_NO_CLEAR keeps "clear all" from removing the status notification; it goes away only
        // through cancel calls such as closeAppNotif.
        n.flags |= Notification.FLAG_NO_CLEAR;
        return n;
    }

    /**
     * Show app notification without sound
     *
     * @throws InvalidObjectException
     */
    private void showAppNotification(int iconResId, String title, String content) throws InvalidObjectException {
        showAppNotification(iconResId, title, content, null);
    }

    /**
     * Show app notification
     *
     * @throws InvalidObjectException
     */
    private void showAppNotification(int iconResId, String title, String content, Uri uri) throws InvalidObjectException {
        // The app notification uses R.string.app_name as its ID, so each post replaces the
        // previous status notification instead of adding a new one.
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");
        Notification n = createAppNotification(iconResId, title, content, uri);
        if (_notificationManager != null && n != null) {
            // NotificationManagerCompat.notify with the same ID updates the existing notification
            // in place.
            _notificationManager.notify(R.string.app_name, n);
        }
    }

    /**
     * Ack on a server
     */
    private void ackCall(long siteId, long serverId) {
        // Sends an acknowledgment for one server call on one site. It silently does nothing when
        // the site ID is unknown, and it logs any exception instead of throwing, so callers keep
        // going.
        Log.info("->ackCall(" + siteId + ", " + serverId + ")");
        try {
            Site targetSite = SiteManager.getInstance().getSite(siteId);
            if (targetSite != null) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
                // The device number stored in preferences goes to the server with the ack; it is
                // null if that preference was never set.
                String deviceName = sharedPrefs.getString(_context.getResources().getString(R.string.device_number), null);
                // The meaning of the boolean true and the three null arguments depends on
                // Site.ackCallAsync. A null task means there is nothing to run.
                AckCallAsyncTask ackTask = targetSite.ackCallAsync(null, serverId, deviceName, true, null, null);
                if (ackTask != null)
                    ackTask.execute();
            }
        } catch (Exception e) {
            Log.error(e);
        }
        Log.info("<-ackCall");
    }

    /**
     * Extract urls from a string
     */
    private List<String> extractUrls(String text) {
        // Returns every URL-like substring in the order found, or an empty list when there is
        // none. A null text makes matcher throw.
        List<String> containedUrls = new ArrayList<String>();
        String urlRegex = "\\(?\\b((http|https)://|www[.])[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]";
        Pattern pattern = Pattern.compile(urlRegex);
        Matcher urlMatcher = pattern.matcher(text);

        while (urlMatcher.find()) {
            String value = urlMatcher.group();
            // Because the optional leading '(' and a trailing ')' can both be part of a match, a
            // link written inside parentheses loses both, leaving only the address.
            if (value.startsWith("(") && value.endsWith(")"))
                value = value.substring(1, value.length() - 1);
            containedUrls.add(value);
        }

        return containedUrls;
    }

    /**
     * Maps an alarm priority to one of the five level channels using four user-set ascending
     * thresholds. It returns null for a negative priority or one above 65535.
     */
    private String getNotificationChannelId(int priority) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
        // Each threshold falls back to an integer resource when no preference is stored.
        int priority1 = defaultSharedPreferences.getInt(_context.getResources().getString(R.string.alarm_very_low_priority_threshold), _context.getResources().getInteger(R.integer.alarm_very_low_priority_default_value));
        int priority2 = defaultSharedPreferences.getInt(_context.getResources().getString(R.string.alarm_low_priority_threshold), _context.getResources().getInteger(R.integer.alarm_low_priority_default_value));
        int priority3 = defaultSharedPreferences.getInt(_context.getResources().getString(R.string.alarm_medium_priority_threshold), _context.getResources().getInteger(R.integer.alarm_medium_priority_default_value));
        int priority4 = defaultSharedPreferences.getInt(_context.getResources().getString(R.string.alarm_high_priority_threshold), _context.getResources().getInteger(R.integer.alarm_high_priority_default_value));

        String channelId = null;
        // The ranges are inclusive at the top. With thresholds 100, 200, 300 and 400, priority 250
        // passes the first two tests as too high, falls into (200, 300] and gets level 3; priority
        // 400 gets level 4; priority 401 to 65535 gets level 5.
        if (priority >= 0 && priority <= priority1)//priority1
            channelId = "CHANNEL_ALARM_LEVEL_1";
        else if (priority > priority1 && priority <= priority2)//priority2
            channelId = "CHANNEL_ALARM_LEVEL_2";
        else if (priority > priority2 && priority <= priority3)//priority3
            channelId = "CHANNEL_ALARM_LEVEL_3";
        else if (priority > priority3 && priority <= priority4)//priority4
            channelId = "CHANNEL_ALARM_LEVEL_4";
        else if (priority > priority4 && priority <= 65535)//priority5
            channelId = "CHANNEL_ALARM_LEVEL_5";
        return channelId;
    }

    /*
     * Initialize app notification helper
     */
    public void initialize(Context ctx) throws InvalidObjectException {
        // Must run once before the other methods that use _context. A second call without
        // uninitialize in between throws.
        Log.debug("->initialize()");
        if (mIsInitialized)
            throw new InvalidObjectException("Already initialized");

        _context = ctx;
        // The manager is obtained before createNotificationChannels because that method registers
        // groups and channels through it.
        _notificationManager = NotificationManagerCompat.from(ctx);

        // A failure while creating channels is only logged, so the helper still becomes
        // initialized and notifications may then name channels that do not exist.
        try {
            createNotificationChannels();
        } catch (Exception e) {
            Log.error(e);
        }
        // Set last, so the flag is false if an exception is thrown earlier in this method.
        mIsInitialized = true;
        Log.debug("<-initialize()");
    }

    /**
     * Uninitialize the helper
     *
     * @throws InvalidObjectException
     */
    public void uninitialize() throws InvalidObjectException {
        // Allows initialize to be called again. Calling it when not initialized throws.
        Log.debug("->uninitialize()");
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");

        // Only the context and flag are reset. The alarm map, cached icon and content, and the
        // manager are kept.
        _context = null;
        mIsInitialized = false;
        Log.debug("<-uninitialize()");
    }

    /**
     * Create app notification
     *
     * @throws InvalidObjectException
     */
    public Notification createAppNotification(String txt) throws InvalidObjectException {
        // Builds the status notification without posting it. The caller can pass it to something
        // else, such as a foreground service start.
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");
        // Uses the fixed app icon and app name as title, and records txt as the cached content.
        return createAppNotification(getIcon(), _context.getText(R.string.app_name).toString(), txt, null);
    }

    /**
     * Update app notification icon
     *
     * @throws InvalidObjectException
     */
    public void updateAppNotifIcon(int iconResId) throws InvalidObjectException {
        // Reposts the status notification with a new icon and the content cached by the last
        // build.
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");
        // _lastContent may be null if nothing was built yet; then no content text is set.
        showAppNotification(iconResId, _context.getText(R.string.app_name).toString(), _lastContent);
    }

    /**
     * Update app notification content
     *
     * @throws InvalidObjectException
     */
    public void updateAppNotifContent(String content) throws InvalidObjectException {
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");

        // A null sound URI means the update is silent apart from the channel's own sound.
        updateAppNotif(content, null);
    }

    /**
     * Update app notification
     *
     * @throws InvalidObjectException
     */
    public void updateAppNotif(String content, Uri uri) throws InvalidObjectException {
        if (!mIsInitialized)
            throw new InvalidObjectException("Not initialized");
        // Reuses the cached icon. Before any build, _lastIcon is 0, which is not a valid drawable.
        showAppNotification(_lastIcon, _context.getText(R.string.app_name).toString(), content, uri);
    }

    /**
     * cancelAll removes every notification this app has posted, including alarm, message and event
     * notifications, not only the status one.
     */
    public void closeAppNotif() {
        if (_notificationManager != null) {
            _notificationManager.cancelAll();
        }
    }

    /**
     * Posts one standalone notification for a service message. _context must be set, so call
     * initialize first.
     */
    public void createMessageNotification(Site site, long srvId, ServiceMessage msg) {
        // A random ID is used both as notification ID and as PendingIntent request code, so each
        // message gets its own notification and tap intent instead of replacing the last one.
        int requestId = new Random().nextInt();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context, "CHANNEL_MESSAGE");
        mBuilder.setSmallIcon(getIcon());
        // The title is the sender's name when present, otherwise the site name.
        if (msg.getSenderName() != null && !msg.getSenderName().isEmpty()) {
            mBuilder.setContentTitle(msg.getSenderName());
        } else {
            mBuilder.setContentTitle(site.getName());
        }
        mBuilder.setContentText(msg.getMessage());
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg.getMessage()));
        mBuilder.setGroup("CHANNEL_MESSAGE_GROUP");
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // The stored sound URI wins when non-empty; otherwise the default system notification
        // sound is used. On channel-based Android versions the channel's sound governs instead.
        String notificationSound = sharedPreferences.getString(_context.getResources().getString(R.string.message_sound_notification), null);
        if (notificationSound != null && !notificationSound.equals(""))
            mBuilder.setSound(Uri.parse(notificationSound));
        else
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // A single one-second vibration with no delay.
        mBuilder.setVibrate(new long[]{0, 1000});
        String url = null;
        // Only the first URL found in the message is passed on; BUNDLE_URL is null when the
        // message has none.
        List<String> urls = extractUrls(msg.getMessage());
        if (!urls.isEmpty())
            url = urls.get(0);

        Intent resultIntent = new Intent(_context, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("BUNDLE_TYPE", 8);
        resultIntent.putExtra("BUNDLE_SITE_ID", site.getId());
        resultIntent.putExtra("BUNDLE_SERVER_ID", srvId);
        resultIntent.putExtra("BUNDLE_URL", url);

        // FLAG_IMMUTABLE is needed for PendingIntents on recent Android versions. The unique
        // request code keeps each message's extras separate.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(_context, requestId, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);
        // With auto-ack on, the server call is acknowledged right away, but the notification is
        // still shown.
        boolean callMessageAutoAckKey = sharedPreferences.getBoolean(_context.getResources().getString(R.string.call_message_auto_ack), false);
        if (callMessageAutoAckKey) {
            ackCall(site.getId(), srvId);
        }
        // Auto-cancel removes the notification when the user taps it.
        mBuilder.setAutoCancel(true);
        Notification notification = mBuilder.build();

        if (notification != null)
            _notificationManager.notify(requestId, notification);
    }

    /**
     * Posts one standalone notification for an event. It uses the same random-ID and auto-ack
     * pattern as messages, but always the default sound, the site name as title, and type 7 in the
     * intent.
     */
    public void createEventNotification(Site site, long srvId, AlertEvent event) {
        int requestId = new Random().nextInt();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context, "CHANNEL_EVENT");
        mBuilder.setSmallIcon(getIcon());
        mBuilder.setContentTitle(site.getName());
        mBuilder.setContentText(event.getMessage());
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(event.getMessage()));
        mBuilder.setGroup("CHANNEL_EVENT_GROUP");
        mBuilder.setPriority(Notification.PRIORITY_HIGH);
        mBuilder.setCategory(NotificationCompat.CATEGORY_EVENT);

        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Two one-second pulses 100 ms apart.
        mBuilder.setVibrate(new long[]{0, 1000, 100, 1000});

        Intent resultIntent = new Intent(_context, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("BUNDLE_TYPE", 7);
        resultIntent.putExtra("BUNDLE_SITE_ID", site.getId());
        resultIntent.putExtra("BUNDLE_SERVER_ID", srvId);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(_context, requestId, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);
        // Events check the same auto-ack preference as messages, so one setting controls both.
        boolean callMessageAutoAckKey = sharedPreferences.getBoolean(_context.getResources().getString(R.string.call_message_auto_ack), false);
        if (callMessageAutoAckKey) {
            ackCall(site.getId(), srvId);
        }
        mBuilder.setAutoCancel(true);
        Notification notification = mBuilder.build();

        if (notification != null)
            _notificationManager.notify(requestId, notification);
    }

    /**
     * Keeps one notification per site that lists that site's active, unacknowledged alarms, unless
     * the preference for the alarm's state makes the method acknowledge the call at once. Null
     * site or alarm is ignored.
     */
    public void createAlarmNotification(Site site, long srvId, Alarm alarm) {
        if (site == null || alarm == null)
            return;
        // The site ID, cast to int, is both this site's notification ID and the request code of
        // its three PendingIntents, so each call replaces the site's earlier notification.
        int notificationGroupId = (int) site.getId();

        List<Alarm> siteAlarms = null;
        // The list for a known site is changed in place; it is the same object held in the map.
        if (_siteToAlarmNotifs.containsKey(site.getId())) {
            siteAlarms = _siteToAlarmNotifs.get(site.getId());

            // The loop exits right after remove, so it never keeps iterating over a list it
            // changed. This drops any earlier entry for the same alarm ID.
            for (Alarm siteAlarm : siteAlarms) {
                if (siteAlarm.getId() == alarm.getId()) {
                    siteAlarms.remove(siteAlarm);
                    break;
                }
            }
            // Only an ActiveNoAck alarm is put back, at index 0, so the newest active alarm is
            // listed first. An alarm that moved to another state simply leaves the list.
            if (alarm.getAlarmState() == AlarmState.ActiveNoAck) {
                siteAlarms.add(0, alarm);
            }
        } else {
            // The first alarm seen for a site creates its list and map entry even when the list
            // stays empty because the alarm is not ActiveNoAck.
            siteAlarms = new ArrayList<>();
            if (alarm.getAlarmState() == AlarmState.ActiveNoAck) {
                siteAlarms.add(alarm);
            }
            _siteToAlarmNotifs.put(site.getId(), siteAlarms);
        }

        // Tapping the notification opens MainActivity with type 6 and the site and server IDs as
        // extras.
        Intent resultIntent = new Intent(_context, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("BUNDLE_TYPE", 6);
        resultIntent.putExtra("BUNDLE_SITE_ID", site.getId());
        resultIntent.putExtra("BUNDLE_SERVER_ID", srvId);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this request
        // code, so the tap carries the latest server ID.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(_context, notificationGroupId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The ack and unack broadcasts share a request code but have different actions. Android
        // therefore treats them as two distinct PendingIntents, and neither overwrites the other's
        // extras.
        Intent acIntent = new Intent(_context, AckCallReceiver.class);
        acIntent.setAction("ACTION_ACK_CALL");
        acIntent.putExtra("ACK_CALL_SITE_ID", site.getId());
        acIntent.putExtra("ACK_CALL_SERVER_ID", srvId);
        PendingIntent ackIntent = PendingIntent.getBroadcast(_context, notificationGroupId, acIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent acIntent2 = new Intent(_context, AckCallReceiver.class);
        acIntent2.setAction("ACTION_UNACK_CALL");
        acIntent2.putExtra("ACK_CALL_SITE_ID", site.getId());
        acIntent2.putExtra("ACK_CALL_SERVER_ID", srvId);
        PendingIntent unAckIntent = PendingIntent.getBroadcast(_context, notificationGroupId, acIntent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Stays null when the call is auto-acknowledged or the state is not handled, and then no
        // notification is posted or updated.
        NotificationCompat.Builder mBuilder = null;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);

        // Each handled state reads its own auto-ack preference: reset defaults to true, active to
        // false and acknowledged to true. With it off, the alarm is shown with an Ack button, plus
        // a Nack button when the deny-button preference is true, which is its default.
        switch (alarm.getAlarmState()) {
            case InactiveNoAck: {
                boolean acKey = sharedPreferences.getBoolean(_context.getResources().getString(R.string.call_reset_auto_ack), true);
                if (acKey) {
                    ackCall(site.getId(), srvId);
                } else {
                    mBuilder = new NotificationCompat.Builder(_context, "CHANNEL_ALARM_ON_RESET");
                    mBuilder.addAction(R.drawable.ic_action_tick, _context.getString(R.string.ack_call_btn_ack), ackIntent);
                    acKey = sharedPreferences.getBoolean(_context.getResources().getString(R.string.restrictions_call_button_deny_key), true);
                    if (acKey) {
                        mBuilder.addAction(R.drawable.ic_action_cancel, _context.getString(R.string.ack_call_btn_nack), unAckIntent);
                    }
                }
                break;
            }
            case ActiveNoAck: {
                boolean acKey = sharedPreferences.getBoolean(_context.getResources().getString(R.string.call_alarm_auto_ack), false);
                if (acKey) {
                    ackCall(site.getId(), srvId);
                } else {
                    // Only an active unacknowledged alarm picks a level channel by priority, and
                    // so gets that level's color, sound and vibration. Reset and acknowledged
                    // alarms use their own channels.
                    String channelId = getNotificationChannelId(alarm.getPriority());
                    mBuilder = new NotificationCompat.Builder(_context, channelId);
                    mBuilder.addAction(R.drawable.ic_action_tick, _context.getString(R.string.ack_call_btn_ack), ackIntent);
                    acKey = sharedPreferences.getBoolean(_context.getResources().getString(R.string.restrictions_call_button_deny_key), true);
                    if (acKey) {
                        mBuilder.addAction(R.drawable.ic_action_cancel, _context.getString(R.string.ack_call_btn_nack), unAckIntent);
                    }
                }
                break;
            }
            case ActiveAck: {
                // The acknowledged state uses the channel whose sound comes from the
                // acknowledgment sound preference.
                boolean acKey = sharedPreferences.getBoolean(_context.getResources().getString(R.string.call_acknowledgment_auto_ack), true);
                if (acKey) {
                    ackCall(site.getId(), srvId);
                } else {
                    mBuilder = new NotificationCompat.Builder(_context, "CHANNEL_ALARM_ON_ACK");
                    mBuilder.addAction(R.drawable.ic_action_tick, _context.getString(R.string.ack_call_btn_ack), ackIntent);
                    acKey = sharedPreferences.getBoolean(_context.getResources().getString(R.string.restrictions_call_button_deny_key), true);
                    if (acKey) {
                        mBuilder.addAction(R.drawable.ic_action_cancel, _context.getString(R.string.ack_call_btn_nack), unAckIntent);
                    }
                }
                break;
            }
            // Other states only log a warning. The site list has already been updated above.
            default: {
                Log.warn("Alarm state unknown");
            }
        }
        if (mBuilder != null) {
            mBuilder.setSmallIcon(getIcon());
            mBuilder.setContentTitle(site.getName());
            if (alarm.getMessage() != null && !alarm.getMessage().isEmpty())
                mBuilder.setContentText(alarm.getMessage());
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            // Each alarm in the site list becomes one inbox line. A reset or acknowledged alarm
            // was just removed from the list, so it does not appear here.
            if (siteAlarms != null) {
                for (Alarm a : siteAlarms) {
                    inboxStyle.addLine(a.getMessage());
                }
            }
            mBuilder.setStyle(inboxStyle);
            mBuilder.setGroup("CHANNEL_ALARM_GROUP");

            // The accent color comes from PreferenceHelper using the same alarm priority that
            // chose the channel.
            mBuilder.setColor(PreferenceHelper.getInstance().getColorForPriority(alarm.getPriority()));
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            mBuilder.setCategory(NotificationCompat.CATEGORY_ALARM);

            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

            mBuilder.setContentIntent(resultPendingIntent);

            // The badge count is the number of active unacknowledged alarms for the site, so it
            // can be 0 for a reset or acknowledged notification.
            if (siteAlarms != null)
                mBuilder.setNumber(siteAlarms.size());

            Notification notification = mBuilder.build();

            // Posting with the site-based ID replaces the previous notification for this site.
            _notificationManager.notify(notificationGroupId, notification);
        }
    }

    /**
     * Cancels the notification whose ID is the given value cast to int, and drops the map entry
     * whose key equals that value. Nothing happens before initialize has set the manager.
     */
    public void cancelAlarmNotification(long alarmId) {
        if (_notificationManager != null) {
            // Alarm notifications are posted under (int) site ID, so this matches one of them only
            // when the value passed equals that ID.
            _notificationManager.cancel((int) alarmId);
            // The map is keyed by site ID, so this removal and the cancel above both act on the
            // same value.
            if (_siteToAlarmNotifs.containsKey(alarmId)) {
                _siteToAlarmNotifs.remove(alarmId);
            }
        }
    }

    /**
     * Every notification built here uses this single small icon, except the status notification
     * after updateAppNotifIcon changes its icon.
     */
    private int getIcon() {
        return R.drawable.logo_new_white;
    }
}
