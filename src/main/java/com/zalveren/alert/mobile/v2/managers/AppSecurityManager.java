/*
 * Coordinates per-site safety timers (voluntary, immobility, verticality, watchdog) from one
 * app-wide instance, and binds a background service that supplies sensor, GPS, Wi-Fi and Bluetooth
 * data. initialize binds that service and starts watching phone call state. Once the service
 * connects, boot-time preferences decide whether location listening starts, and a polling timer
 * waits for the first site to connect before starting timers. Timers report back through the
 * OnSecurityTimerListener callbacks, where this class beeps, places emergency calls, links the
 * watchdog to immobility and verticality, and forwards events. Timer events reach every registered
 * timer listener, while alarm events reach only the last registered alarm listener.
 */
package com.zalveren.alert.mobile.v2.managers;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.helpers.AndroidUtils;
import com.zalveren.alert.mobile.v2.helpers.CountDownTimer;
import com.zalveren.alert.mobile.v2.services.AlertSecurityService;
import com.zalveren.alert.mobile.v2.services.AlertSecurityServiceBinder;
import com.zalveren.alert.mobile.v2.services.IAlertSecurityService;
import com.zalveren.alert.mobile.v2.tasks.PlaySoundAndVibrateAsyncTask;
import com.zalveren.alert.mobile.v2.timers.OnSecurityTimerListener;
import com.zalveren.alert.mobile.v2.timers.SecurityTimerImmobility;
import com.zalveren.alert.mobile.v2.timers.SecurityTimerState;
import com.zalveren.alert.mobile.v2.timers.SecurityTimerVerticality;
import com.zalveren.alert.mobile.v2.timers.SecurityTimerVoluntary;
import com.zalveren.alert.mobile.v2.timers.SecurityTimerWatchdog;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton obtained through getInstance. It is also the listener passed to every timer it
 * creates, so each timer event goes through its callbacks before being forwarded to outside
 * listeners.
 */
public class AppSecurityManager implements OnSecurityTimerListener {
  private static final Logger Log = LogManager.getLogger(AppSecurityManager.class);
  /**
   * Holds the single instance, written only inside the synchronized getInstance.
   */
  private static volatile AppSecurityManager instance = null;

  /**
   * Becomes true only when initialize reaches its end without an exception, and false again in
   * uninitialize; each of the two methods throws when called in the wrong state.
   */
  public boolean mIsInitialized;

  /**
   * Context given to initialize; many methods do nothing while it is null.
   */
  private Context _context;
  /**
   * Kept so uninitialize can unbind the same connection object that was bound.
   */
  private ServiceConnection _serviceConnection;
  /**
   * Result of bindService; uninitialize unbinds only when this is true.
   */
  private boolean _isServiceBinding;
  /**
   * Service obtained from the binder, null until onServiceConnected runs. Until then the sensor
   * and location wrappers do nothing, and startImmobility and startVerticality return false.
   */
  private IAlertSecurityService _service;
  /**
   * Current sound task; non-null means beeping, and startBeeping will not start a second one while
   * it is set.
   */
  private PlaySoundAndVibrateAsyncTask _playSoundTask;
  /**
   * Held so stopListeningCallState can detach the same listener that startListeningCallState
   * registered.
   */
  private CustomPhoneStateListener _customPhoneStateListener;
  /**
   * True after generateCall has placed a call. It makes startBeeping do nothing and tells the
   * call-state listener to manage the speakerphone; it is cleared when the phone returns to idle.
   */
  private boolean _callInitiatedByAlertMobile;
  /**
   * Site tied to the current call, 0 meaning none; set by generateCall or when off-hook finds a
   * site in alarm, cleared on idle.
   */
  private long _callSiteId = 0;
  /**
   * Receives every timer event, in registration order; the add method keeps out duplicates.
   */
  private final List<OnSecurityTimerListener> mOnSecurityManagerListeners = new ArrayList<>();
  /**
   * Only the last element of this list receives alarm events.
   */
  private final List<OnSecurityManagerAlarmListener> mOnSecurityManagerAlarmListeners = new ArrayList<>();

  /**
   * One timer per site id for each alarm kind; the start methods reuse a timer found here instead
   * of creating a new one.
   */
  private final HashMap<Long, SecurityTimerVoluntary> _siteToVolontaryTimerMap = new HashMap<>();
  private final HashMap<Long, SecurityTimerImmobility> _siteToImmobilityTimerMap = new HashMap<>();
  private final HashMap<Long, SecurityTimerVerticality> _siteToVerticalityTimerMap = new HashMap<>();
  private final HashMap<Long, SecurityTimerWatchdog> _siteToWatchdogTimerMap = new HashMap<>();

  /**
   * Receives the binding result; once the service is available it runs startSecurityOnBoot, so
   * boot-time timers can only start after binding completes.
   */
  private class SecurityServiceConnection implements ServiceConnection {
    /**
     * Casts the binder to the app's own binder type, so the bound service must hand back an
     * AlertSecurityServiceBinder.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      Log.debug("->onServiceConnected(" + name + ")");
      _service = ((AlertSecurityServiceBinder) binder).getService();
      startSecurityOnBoot();
      Log.debug("<-onServiceConnected");
    }

    /**
     * Only logs; _service keeps its last reference after a disconnect.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.debug("->onServiceDisconnected(" + name + ")");
      Log.debug("<-onServiceDisconnected");
    }
  }

  /**
   * Send and reset events for alarms, delivered only to the most recently added alarm listener
   * still registered.
   */
  public interface OnSecurityManagerAlarmListener {
    void onAlarmSending(long siteId, AlarmType alarmType);

    void onAlarmSent(long siteId, AlarmType alarmType, boolean success);

    void onAlarmSendError(long siteId, AlarmType alarmType, Exception exception);

    void onAlarmReseting(long siteId, AlarmType alarmType);

    void onAlarmReseted(long siteId, AlarmType alarmType, boolean success);

    void onAlarmResetError(long siteId, AlarmType alarmType, Exception exception);
  }

  /**
   * Appends the listener only if it is not already present, so the same instance added twice is
   * notified once.
   */
  public void addOnSecurityManagerListeners(OnSecurityTimerListener listener) {
    if (!mOnSecurityManagerListeners.contains(listener))
      mOnSecurityManagerListeners.add(listener);
  }

  public void removeOnSecurityManagerListeners(OnSecurityTimerListener listener) {
    mOnSecurityManagerListeners.remove(listener);
  }

  /**
   * A listener added here becomes the only receiver of alarm events until another is added after
   * it. If it is removed, the new last entry takes over.
   */
  public void addOnSecurityManagerAlarmListeners(OnSecurityManagerAlarmListener listener) {
    if (!mOnSecurityManagerAlarmListeners.contains(listener))
      mOnSecurityManagerAlarmListeners.add(listener);
  }

  public void removeOnSecurityManagerAlarmListeners(OnSecurityManagerAlarmListener listener) {
    mOnSecurityManagerAlarmListeners.remove(listener);
  }

  /**
   * Calls each timer listener in registration order on the live list, so listeners must not add or
   * remove listeners from inside these callbacks.
   */
  private void notifyTimerStart(long siteId, AlarmType alarmType, int seconds) {
    for (OnSecurityTimerListener listener : mOnSecurityManagerListeners) {
      listener.onTimerStart(siteId, alarmType, seconds);
    }
  }

  private void notifyTimerTick(long siteId, AlarmType alarmType, int seconds) {
    for (OnSecurityTimerListener listener : mOnSecurityManagerListeners) {
      listener.onTimerTick(siteId, alarmType, seconds);
    }
  }

  private void notifyTimerFinish(long siteId, AlarmType alarmType) {
    for (OnSecurityTimerListener listener : mOnSecurityManagerListeners) {
      listener.onTimerFinish(siteId, alarmType);
    }
  }

  private void notifyTimerAbort(long siteId, AlarmType alarmType) {
    for (OnSecurityTimerListener listener : mOnSecurityManagerListeners) {
      listener.onTimerAbort(siteId, alarmType);
    }
  }

  private void notifyStateChanged(long siteId, AlarmType alarmType, SecurityTimerState state) {
    for (OnSecurityTimerListener listener : mOnSecurityManagerListeners) {
      listener.onStateChanged(siteId, alarmType, state);
    }
  }

  /**
   * Takes only the last alarm listener; with an empty list the event is dropped. The null check
   * covers a null passed to addOnSecurityManagerAlarmListeners.
   */
  private void notifyAlarmSending(long siteId, AlarmType alarmType) {
    if (!mOnSecurityManagerAlarmListeners.isEmpty()) {
      OnSecurityManagerAlarmListener listener = mOnSecurityManagerAlarmListeners.get(mOnSecurityManagerAlarmListeners.size() - 1);
      if (listener != null) {
        listener.onAlarmSending(siteId, alarmType);
      }
    }
  }

  /**
   * Also called by NotifyCallSent to report a simulated voluntary success.
   */
  private void notifyAlarmSent(long siteId, AlarmType alarmType, boolean success) {
    if (!mOnSecurityManagerAlarmListeners.isEmpty()) {
      OnSecurityManagerAlarmListener listener = mOnSecurityManagerAlarmListeners.get(mOnSecurityManagerAlarmListeners.size() - 1);
      if (listener != null) {
        listener.onAlarmSent(siteId, alarmType, success);
      }
    }
  }

  private void notifyAlarmSendError(long siteId, AlarmType alarmType, Exception exception) {
    if (!mOnSecurityManagerAlarmListeners.isEmpty()) {
      OnSecurityManagerAlarmListener listener = mOnSecurityManagerAlarmListeners.get(mOnSecurityManagerAlarmListeners.size() - 1);
      if (listener != null) {
        listener.onAlarmSendError(siteId, alarmType, exception);
      }
    }
  }

  private void notifyAlarmReseting(long siteId, AlarmType alarmType) {
    if (!mOnSecurityManagerAlarmListeners.isEmpty()) {
      OnSecurityManagerAlarmListener listener = mOnSecurityManagerAlarmListeners.get(mOnSecurityManagerAlarmListeners.size() - 1);
      if (listener != null) {
        listener.onAlarmReseting(siteId, alarmType);
      }
    }
  }

  private void notifyAlarmReseted(long siteId, AlarmType alarmType, boolean success) {
    if (!mOnSecurityManagerAlarmListeners.isEmpty()) {
      OnSecurityManagerAlarmListener listener = mOnSecurityManagerAlarmListeners.get(mOnSecurityManagerAlarmListeners.size() - 1);
      if (listener != null) {
        listener.onAlarmReseted(siteId, alarmType, success);
      }
    }
  }

  private void notifyAlarmResetError(long siteId, AlarmType alarmType, Exception exception) {
    if (!mOnSecurityManagerAlarmListeners.isEmpty()) {
      OnSecurityManagerAlarmListener listener = mOnSecurityManagerAlarmListeners.get(mOnSecurityManagerAlarmListeners.size() - 1);
      if (listener != null) {
        listener.onAlarmResetError(siteId, alarmType, exception);
      }
    }
  }

  /**
   * Called when an immobility or verticality timer starts. It starts a watchdog from stored
   * defaults only when the default-parameter preference is on and no watchdog for the site is
   * already started. Example: global security on, immobility restriction on, watchdog restriction
   * on and enable-on-immobility on make watchdog_enable_on_immo true. An immobility start then
   * launches a watchdog of pref_secu_watch_timer seconds, 60 if unset, with auto-resend defaulting
   * to true.
   */
  private void startWatchdogIfRequired(long siteId, AlarmType alarmType) {
    Log.info("->startWatchdogIfRequired(" + siteId + ", " + alarmType + ")");

    if (_context != null) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
      if (prefs != null) {
        boolean is_security_enabled = prefs.getBoolean(_context.getResources().getString(R.string.restrictions_security_key), true);
        // Each feature flag is ANDed with the global security restriction, so turning that one off
        // disables them all whatever their own keys hold. Restriction keys default to true, the
        // enable-on keys to false.
        boolean is_immobility_enabled = is_security_enabled && prefs.getBoolean(_context.getResources().getString(R.string.restrictions_security_enable_immobility_key), true);
        boolean is_vertical_enabled = is_security_enabled && prefs.getBoolean(_context.getResources().getString(R.string.restrictions_security_enable_vertical_key), true);
        boolean is_watchdog_enabled = is_security_enabled && prefs.getBoolean(_context.getResources().getString(R.string.restrictions_security_enable_watchdog_key), true);
        boolean is_watchdog_use_default_param = prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_watch_use_default_param), false);
        int watchdog_timer = prefs.getInt(_context.getResources().getString(R.string.pref_secu_watch_timer), 60);
        boolean watchdog_auto_resend = prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_watch_auto_resend), true);
        boolean watchdog_enable_on_immo = is_immobility_enabled && is_watchdog_enabled && prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_watch_enable_on_immo), false);
        boolean watchdog_enable_on_vert = is_vertical_enabled && is_watchdog_enabled && prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_watch_enable_on_vert), false);
        if (is_watchdog_use_default_param && !watchdogIsStarted(siteId)) {
          switch (alarmType) {
            // Other alarm types reach the default branch and only log.
            case Immobility:
              if (watchdog_enable_on_immo) {
                startWatchdog(siteId, watchdog_timer, watchdog_auto_resend, null);
              }
              break;
            case Verticality:
              if (watchdog_enable_on_vert) {
                startWatchdog(siteId, watchdog_timer, watchdog_auto_resend, null);
              }
              break;
            default:
              Log.warn("Alarm type unknown");
              break;
          }
        }
      }
    }
    Log.debug("<-startWatchdogIfRequired");
  }

  /**
   * Stops a default-parameter watchdog when the timer that needed it stops, unless the other
   * sensor timer still uses it. Example: with both enable-on preferences true, immobility stops
   * while verticality is started on the same site; the inner condition is false, so the watchdog
   * keeps running. If verticality is not started, the watchdog is aborted.
   */
  private void stopWatchdogIfRequired(long siteId, AlarmType alarmType) {
    Log.info("->stopWatchdogIfRequired(" + siteId + ", " + alarmType + ")");

    if (_context != null) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
      if (prefs != null) {
        // Unlike the start path, these flags are not combined with the restriction keys, so a
        // watchdog started earlier can still be stopped after a restriction has been turned off.
        boolean is_watchdog_use_default_param = prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_watch_use_default_param), false);
        boolean is_watchdog_enable_on_immo = prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_watch_enable_on_immo), false);
        boolean is_watchdog_enable_on_vert = prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_watch_enable_on_vert), false);
        if (is_watchdog_use_default_param && watchdogIsStarted(siteId)) {
          switch (alarmType) {
            case Immobility:
              if (is_watchdog_enable_on_immo) {
                if (!is_watchdog_enable_on_vert || !verticalityIsStarted(siteId)) {
                  stopWatchdog(siteId, false);
                }
              }
              break;
            case Verticality:
              if (is_watchdog_enable_on_vert) {
                if (!is_watchdog_enable_on_immo || !immobilityIsStarted(siteId)) {
                  stopWatchdog(siteId, false);
                }
              }
              break;
            default:
              Log.warn("Alarm type unknown");
              break;
          }
        }
      }
    }
    Log.debug("<-stopWatchdogIfRequired");
  }

  /**
   * Runs once the service is bound. If any boot-time feature is enabled, it starts GPS, Wi-Fi and
   * Bluetooth listening and picks the first entry of the site list. The timers themselves are
   * started later by SiteConnectionTimer, once that site is connected.
   */
  private void startSecurityOnBoot() {
    if (_context != null) {
      try {
        // 0 means no site was found, and then no polling timer starts.
        long siteId = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        if (prefs != null) {
          boolean is_security_enabled = prefs.getBoolean(_context.getResources().getString(R.string.restrictions_security_key), true);
          boolean is_volontary_enabled = is_security_enabled && prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_vol_alarm_on_outgoing_call), false);
          boolean is_immobility_enabled = is_security_enabled && prefs.getBoolean(_context.getResources().getString(R.string.restrictions_security_enable_immobility_key), true);
          boolean is_vertical_enabled = is_security_enabled && prefs.getBoolean(_context.getResources().getString(R.string.restrictions_security_enable_vertical_key), true);
          boolean is_watchdog_enabled = is_security_enabled && prefs.getBoolean(_context.getResources().getString(R.string.restrictions_security_enable_watchdog_key), true);
          boolean start_immobility = is_immobility_enabled && prefs.getBoolean(_context.getResources().getString(R.string.start_immobility), false);
          boolean start_vertical = is_vertical_enabled && prefs.getBoolean(_context.getResources().getString(R.string.start_vertical), false);
          boolean start_watchdog = is_watchdog_enabled && prefs.getBoolean(_context.getResources().getString(R.string.start_watchdog), false);

          // The voluntary feature counts here through the outgoing-call preference.
          if (is_volontary_enabled || start_immobility || start_vertical || start_watchdog) {
            startListeningGps();
            startListeningWifi();
            startListeningBluetooth();

            List<Site> site_list = SiteManager.getInstance().getSiteList();
            if (site_list != null && site_list.size() > 0) {
              Site site = site_list.get(0);
              if (site != null) {
                siteId = site.getId();
              }
            }
          }
        }

        if (siteId != 0) {
          // Polls every 3 000 ms for up to 300 000 ms (5 × 60 × 1000), so at most 100 ticks before
          // the countdown ends.
          new SiteConnectionTimer(_context, siteId, 5 * 60 * 1000, 3 * 1000).start();
        }
      } catch (Exception e) {
        Log.error(e);
      }
    }
  }

  /**
   * Normal beeping, without forcing the sound.
   */
  private void startBeeping(Context context) {
    startBeeping(context, false);
  }

  /**
   * Plays the looping alarm sound from R.raw.security_alarm. Nothing happens if a sound is already
   * playing or the app placed the current call. The guard checks the manager's context, but the
   * task plays with the context passed in. A null resource URI is passed on as a null string.
   */
  private void startBeeping(Context context, boolean forceToPlaySound) {
    Log.debug("->startBeeping(" + context + ")");
    if (_context != null) {
      try {
        // A caller that needs sound during an app-placed call must clear
        // _callInitiatedByAlertMobile first, as the idle branch of the call listener does.
        if (_playSoundTask == null && !_callInitiatedByAlertMobile) {
          Uri uri = AndroidUtils.getResourceUri(context, R.raw.security_alarm);
          String soundUri = (uri != null) ? uri.toString() : null;
          _playSoundTask = new PlaySoundAndVibrateAsyncTask(context, soundUri, true, 0, true, forceToPlaySound);
          _playSoundTask.execute();
        }
      } catch (Exception e) {
        Log.error(e);
      }
    }
    Log.debug("<-startBeeping");
  }

  /**
   * Cancels the sound task and drops it, so isBeeping turns false and a later startBeeping can
   * create a new task; does nothing when nothing is playing.
   */
  private void stopBeeping(Context context) {
    Log.debug("->stopBeeping(" + context + ")");
    try {
      if (_playSoundTask != null) {
        _playSoundTask.cancel();
        _playSoundTask = null;
      }
    } catch (Exception e) {
      Log.error(e);
    }
    Log.debug("<-stopBeeping");
  }

  private boolean isBeeping() {
    return (_playSoundTask != null);
  }

  /**
   * Called when an outgoing call goes off-hook. With call-only-on-fail enabled, it reports a
   * successful voluntary alarm to the alarm listener for the call's site. That site id is 0 when
   * the call was not placed by generateCall.
   */
  private void NotifyCallSent(Context context, long siteId) {
    try {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      boolean call_on_fail = prefs.getBoolean(context.getResources().getString(R.string.pref_secu_call_only_on_fail), false);
      if (call_on_fail) {
        // We simulate a alarm sent
        notifyAlarmSent(siteId, AlarmType.Voluntary, true);
      }
    } catch (Exception e) {
      Log.error(e);
    }
  }

  /**
   * Returns Idle when the site has no timer, so callers cannot tell a missing timer from an idle
   * one; the other three state getters follow the same pattern.
   */
  public SecurityTimerState getVolontaryState(long siteId) {
    SecurityTimerState state = SecurityTimerState.Idle;

    SecurityTimerVoluntary timer = getTimerVolontary(siteId);
    if (timer != null) {
      state = timer.getState();
    }

    return state;
  }

  public SecurityTimerState getImmobilityState(long siteId) {
    SecurityTimerState state = SecurityTimerState.Idle;

    SecurityTimerImmobility timer = getTimerImmobility(siteId);
    if (timer != null) {
      state = timer.getState();
    }

    return state;
  }

  public SecurityTimerState getVerticalityState(long siteId) {
    SecurityTimerState state = SecurityTimerState.Idle;

    SecurityTimerVerticality timer = getTimerVerticality(siteId);
    if (timer != null) {
      state = timer.getState();
    }

    return state;
  }

  public SecurityTimerState getWatchdogState(long siteId) {
    SecurityTimerState state = SecurityTimerState.Idle;

    SecurityTimerWatchdog timer = getTimerWatchdog(siteId);
    if (timer != null) {
      state = timer.getState();
    }

    return state;
  }

  /**
   * Scans the entries in order; the Long key is unboxed for the comparison, so the result matches
   * a map lookup by siteId. Returns null when the site has no timer.
   */
  private SecurityTimerVoluntary getTimerVolontary(long siteId) {
    SecurityTimerVoluntary timerVolontary = null;

    for (Map.Entry<Long, SecurityTimerVoluntary> pair : _siteToVolontaryTimerMap.entrySet()) {
      if (pair.getKey() == siteId) {
        timerVolontary = pair.getValue();
        break;
      }
    }

    return timerVolontary;
  }

  private SecurityTimerImmobility getTimerImmobility(long siteId) {
    SecurityTimerImmobility timerImmobility = null;

    for (Map.Entry<Long, SecurityTimerImmobility> pair : _siteToImmobilityTimerMap.entrySet()) {
      if (pair.getKey() == siteId) {
        timerImmobility = pair.getValue();
        break;
      }
    }

    return timerImmobility;
  }

  private SecurityTimerVerticality getTimerVerticality(long siteId) {
    SecurityTimerVerticality timerVerticality = null;

    for (Map.Entry<Long, SecurityTimerVerticality> pair : _siteToVerticalityTimerMap.entrySet()) {
      if (pair.getKey() == siteId) {
        timerVerticality = pair.getValue();
        break;
      }
    }

    return timerVerticality;
  }

  private SecurityTimerWatchdog getTimerWatchdog(long siteId) {
    SecurityTimerWatchdog timerWatchdog = null;

    for (Map.Entry<Long, SecurityTimerWatchdog> pair : _siteToWatchdogTimerMap.entrySet()) {
      if (pair.getKey() == siteId) {
        timerWatchdog = pair.getValue();
        break;
      }
    }

    return timerWatchdog;
  }

  /**
   * Private, so getInstance is the only way to obtain the manager.
   */
  private AppSecurityManager() {
  }

  /**
   * Synchronized lazy creation; every later call returns the same object.
   */
  public static synchronized AppSecurityManager getInstance() {
    if (instance == null) {
      instance = new AppSecurityManager();
    }
    return instance;
  }

  /**
   * Binds AlertSecurityService with BIND_AUTO_CREATE and registers the call-state listener.
   * Binding is asynchronous, so _service stays null until onServiceConnected. With a null context
   * the manager is still marked initialized but binds nothing. If any step throws, the exception
   * is logged and mIsInitialized stays false, so initialize can be called again.
   */
  public void initialize(Context context) throws InvalidObjectException {
    Log.info("->initialize(" + context + ")");

    if (mIsInitialized) {
      throw new InvalidObjectException("Already initialized");
    }

    try {
      _context = context;
      if (_context != null) {
        Intent intent = new Intent(_context, AlertSecurityService.class);
        _serviceConnection = new SecurityServiceConnection();
        _isServiceBinding = _context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
        startListeningCallState(_context);
      }

      mIsInitialized = true;
    } catch (Exception e) {
      Log.error(e);
    }
    Log.info("<-initialize");
  }

  /**
   * Silences the alarm and stops call tracking before the timers are stopped, so an idle call
   * event can no longer restart timers saved during a call. Then every timer kind is stopped, the
   * service is unbound, and _service is cleared so later sensor calls do nothing.
   */
  public void uninitialize() throws InvalidObjectException {
    Log.info("->uninitialize()");
    if (!mIsInitialized) {
      throw new InvalidObjectException("Not initialized");
    }

    stopBeeping(_context);
    stopListeningCallState(_context);

    // Watchdogs are stopped and also deleted here, unlike stopWatchdog, which only aborts.
    stopVolontaryOnAllSites();
    stopImmobilityOnAllSites();
    stopVerticalityOnAllSites();
    stopWatchdogOnAllSites();

    try {
      if (_isServiceBinding && _serviceConnection != null && _context != null) {
        _context.unbindService(_serviceConnection);
        _isServiceBinding = false;
      }
    } catch (Exception e) {
      Log.error(e);
    }

    _service = null;
    mIsInitialized = false;
    Log.info("<-uninitialize");
  }


  /* Classe de gestion des evenements d'appels telephoniques (Incomming, outgoing, ...) */
  private class CustomPhoneStateListener extends PhoneStateListener {
    /**
     * True from ringing until idle, so the off-hook that follows an incoming ring is not handled
     * as an outgoing call.
     */
    private boolean _incomingFlag = false;
    /**
     * Sites whose timers were stopped at off-hook because of the stop-timers-on-call preference;
     * when the phone goes idle they are restarted and the lists cleared.
     */
    private final List<Long> _immoSites = new ArrayList<>();
    private final List<Long> _vertSites = new ArrayList<>();
    private final List<Long> _watchSites = new ArrayList<>();

    /**
     * Shadows the manager's _context; inside this class _context means the context passed to the
     * constructor.
     */
    private Context _context;

    public CustomPhoneStateListener(Context context) {
      super();
      this._context = context;
    }

    /**
     * An outgoing call goes idle, off-hook, idle; an incoming one goes idle, ringing, off-hook,
     * idle. _incomingFlag tells the two off-hook cases apart.
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      super.onCallStateChanged(state, incomingNumber);

      switch (state) {
        case TelephonyManager.CALL_STATE_IDLE:
          Log.info("onCallStateChanged: CALL_STATE_IDLE");

          _incomingFlag = false;
          SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
          // A site still in alarm when the call ends gets its beeping back, with the sound forced.
          // The app-call flag is cleared around startBeeping and then restored, because
          // startBeeping does nothing while that flag is true.
          if (siteIsInAlarm(_callSiteId)) {
            boolean wasInitiated = _callInitiatedByAlertMobile;
            _callInitiatedByAlertMobile = false;
            startBeeping(_context, true);
            _callInitiatedByAlertMobile = wasInitiated;
          } else {
            // Only when no call site is in alarm are the saved timers restarted. Watchdogs restart
            // with their total time and auto-resend false.
            if (prefs != null) {
              boolean is_stop_timers_on_call = prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_stop_timers_on_call), false);
              if (is_stop_timers_on_call) {
                if (_immoSites != null && _immoSites.size() > 0) {
                  for (Long siteId : _immoSites) {
                    AppSecurityManager.getInstance().startImmobility(siteId);
                  }
                  _immoSites.clear();
                }

                if (_vertSites != null && _vertSites.size() > 0) {
                  for (Long siteId : _vertSites) {
                    AppSecurityManager.getInstance().startVerticality(siteId);
                  }
                  _vertSites.clear();
                }

                if (_watchSites != null && _watchSites.size() > 0) {
                  for (Long siteId : _watchSites) {
                    int totalTime = AppSecurityManager.getInstance().getWatchdogTotalTime(siteId);
                    AppSecurityManager.getInstance().startWatchdog(siteId, totalTime, false, null);
                  }
                  _watchSites.clear();
                }
              }
            }
          }

          // Turns the speakerphone back off only for calls the app placed and only if it is on.
          AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
          if (am != null && am.isSpeakerphoneOn() && _callInitiatedByAlertMobile) {
            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_NORMAL);
          }

          // With the outgoing-call preference, ending any call resets the voluntary alarm on every
          // connected site, matching the sendVolontary done at off-hook.
          if (prefs != null) {
            boolean is_outgoing_call_enabled = prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_vol_alarm_on_outgoing_call), false);
            if (is_outgoing_call_enabled) {
              List<Site> site_list = SiteManager.getInstance().getSiteList();
              for (Site site : site_list) {
                if (site != null && site.isConnected()) {
                  AppSecurityManager.getInstance().resetVolontary(site.getId());
                }
              }
            }
          }
          // Cleared on every call end, including calls that did not go through generateCall.
          _callInitiatedByAlertMobile = false;
          _callSiteId = 0;
          break;

        case TelephonyManager.CALL_STATE_OFFHOOK:
          Log.info("onCallStateChanged: CALL_STATE_OFFHOOK");

          SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(_context);
          // Outgoing calls only. With the preference on, any outgoing call raises a voluntary
          // alarm on connected sites, not only calls placed by generateCall.
          if (!_incomingFlag) {
            AudioManager am1 = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
            if (am1 != null && _callInitiatedByAlertMobile) {
              // Puts the call on speakerphone only for an app-placed call whose site is in alarm.
              if (siteIsInAlarm(_callSiteId)) {
                am1.setMode(AudioManager.MODE_IN_CALL);
                am1.setSpeakerphoneOn(true);
              }
            }
            NotifyCallSent(_context, _callSiteId);

            if (prefs1 != null) {
              boolean is_outgoing_call_enabled = prefs1.getBoolean(_context.getResources().getString(R.string.pref_secu_vol_alarm_on_outgoing_call), false);
              if (is_outgoing_call_enabled) {
                List<Site> site_list = SiteManager.getInstance().getSiteList();
                for (Site site : site_list) {
                  if (site != null && site.isConnected()) {
                    AppSecurityManager.getInstance().sendVolontary(site.getId());
                  }
                }
              }
            }
          }

          // During any call, incoming or outgoing, timers of sites not in alarm are stopped
          // without notification and remembered for restart. A site in alarm instead becomes
          // _callSiteId, and its beeping stops.
          if (prefs1 != null) {
            boolean is_stop_timers_on_call = prefs1.getBoolean(_context.getResources().getString(R.string.pref_secu_stop_timers_on_call), false);
            if (is_stop_timers_on_call) {
              if (_siteToImmobilityTimerMap.size() > 0) {
                // Iterate over a copy: stopping a timer removes it from the map
                for (long siteId : new ArrayList<>(_siteToImmobilityTimerMap.keySet())) {
                  if (siteIsInAlarm(siteId)) {
                    _callSiteId = siteId;
                    if (isBeeping()) {
                      stopBeeping(_context);
                    }
                  } else {
                    // notify false skips stopWatchdogIfRequired; the site's watchdog is handled by
                    // the watchdog loop below.
                    AppSecurityManager.getInstance().stopImmobility(siteId, false);
                    _immoSites.add(siteId);
                  }
                }
              }

              if (_siteToVerticalityTimerMap.size() > 0) {
                for (long siteId : new ArrayList<>(_siteToVerticalityTimerMap.keySet())) {
                  if (siteIsInAlarm(siteId)) {
                    _callSiteId = siteId;
                    if (isBeeping()) {
                      stopBeeping(_context);
                    }
                  } else {
                    AppSecurityManager.getInstance().stopVerticality(siteId, false);
                    _vertSites.add(siteId);
                  }
                }
              }

              if (_siteToWatchdogTimerMap.size() > 0) {
                // Watchdogs with auto-restart enabled keep running through the call. stopWatchdog
                // leaves the entry in the map, so this loop can walk the key set directly.
                for (long siteId : _siteToWatchdogTimerMap.keySet()) {
                  if (siteIsInAlarm(siteId)) {
                    _callSiteId = siteId;
                    if (isBeeping()) {
                      stopBeeping(_context);
                    }
                  } else {
                    boolean autoRestart = AppSecurityManager.getInstance().watchdogIsAutoRestart(siteId);
                    if (!autoRestart) {
                      AppSecurityManager.getInstance().stopWatchdog(siteId, false);
                      _watchSites.add(siteId);
                    }
                  }
                }
              }
            }
          }
          break;

        case TelephonyManager.CALL_STATE_RINGING:
          Log.info("onCallStateChanged: CALL_STATE_RINGING");

          // Marks the call as incoming and silences the alarm sound.
          _incomingFlag = true;
          stopBeeping(_context);
          break;

        default:
          Log.info("UNKNOWN_STATE: " + state);
          break;
      }
    }
  }

  /**
   * Replaces any earlier listener reference; TelephonyManager then delivers call-state changes to
   * onCallStateChanged. A null TelephonyManager ends in a logged exception.
   */
  public void startListeningCallState(Context context) {
    try {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      _customPhoneStateListener = new CustomPhoneStateListener(context);
      telephonyManager.listen(_customPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    } catch (Exception e) {
      Log.error(e);
    }
  }

  /**
   * LISTEN_NONE detaches the listener registered by startListeningCallState; the field still keeps
   * the reference.
   */
  public void stopListeningCallState(Context context) {
    try {
      if (context != null && _customPhoneStateListener != null) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(_customPhoneStateListener, PhoneStateListener.LISTEN_NONE);
      }
    } catch (Exception e) {
      Log.error(e);
    }
  }

  /**
   * Seconds before an immobility alarm, read from preferences; 60 when there is no context or no
   * stored value. startImmobility converts it to milliseconds.
   */
  public int getDefaultSecondBeforeSendImmobilityAlarm() {
    int defaultImmoDuration = 60;

    if (_context != null) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
      if (prefs != null) {
        defaultImmoDuration = prefs.getInt(_context.getResources().getString(R.string.time_before_send_alarm_immo), 60);
      }
    }

    return defaultImmoDuration;
  }

  public int getDefaultSecondBeforeSendVerticalityAlarm() {
    int defaultVertDuration = 60;

    if (_context != null) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
      if (prefs != null) {
        defaultVertDuration = prefs.getInt(_context.getResources().getString(R.string.time_before_send_alarm_vert), 60);
      }
    }

    return defaultVertDuration;
  }

  /**
   * False when the service is not bound or reports no GPS support.
   */
  public boolean isListeningGps() {
    Log.debug("->isListeningGps()");
    boolean res = false;

    if (_service != null) {
      if (_service.isSupportGps()) {
        res = _service.isListeningGps();
      }
    }

    Log.debug("<-isListeningGps: " + res);

    return res;
  }

  /**
   * Starts GPS only if it is supported and not already listening; without a bound service nothing
   * happens.
   */
  public void startListeningGps() {
    Log.info("->startListeningGps()");

    if (_service != null) {
      if (_service.isSupportGps()) {
        if (!_service.isListeningGps()) {
          _service.startListeningGps();
        }
      }
    }

    Log.info("<-startListeningGps");
  }

  /**
   * No support check here; the call goes straight to the service whenever it is bound.
   */
  public void stopListeningGps() {
    Log.info("->stopListeningGps()");

    if (_service != null) {
      _service.stopListeningGps();
    }

    Log.info("<-stopListeningGps");
  }

  public Location getGPS() {
    Location res = null;

    if (_service != null) {
      res = _service.getGpsLocation();
    }

    return res;
  }

  public boolean isListeningWifi() {
    Log.debug("->isListeningWifi()");
    boolean res = false;

    if (_service != null) {
      res = _service.isListeningWifi();
    }

    Log.debug("<-isListeningWifi: " + res);

    return res;
  }

  public void startListeningWifi() {
    Log.info("->startListeningWifi()");

    if (_service != null) {
      if (!_service.isListeningWifi()) {
        _service.startListeningWifi();
      }
    }

    Log.info("<-startListeningBeacon");
  }

  public void stopListeningWifi() {
    Log.info("->stopListeningWifi()");

    if (_service != null) {
      _service.stopListeningWifi();
    }

    Log.info("<-stopListeningWifi");
  }

  /**
   * Returns a new list filled from the service's list, empty when the service is not bound.
   */
  public List<ScanResult> getWifiBeacons() {
    List<ScanResult> res = new ArrayList<>();

    if (_service != null) {
      res.addAll(_service.getWifiBeaconList());
    }

    return res;
  }

  /**
   * Null when the service is not bound.
   */
  public ScanResult getClosestWifiBeacon() {
    Log.debug("->getClosestWifiBeacon()");
    ScanResult res = null;

    if (_service != null) {
      res = _service.getClosestWifiBeacon();
    }

    Log.debug("<-getClosestWifiBeacon return " + res);

    return res;
  }

  public ScanResult getConnectedWifiBeacon() {
    Log.debug("->getConnectedWifiBeacon()");
    ScanResult res = null;

    if (_service != null) {
      res = _service.getConnectedWifiBeacon();
    }

    Log.debug("<-getConnectedWifiBeacon return " + res);

    return res;
  }

  public boolean isListeningBluetooth() {
    Log.debug("->isListeningBluetooth()");
    boolean res = false;

    if (_service != null) {
      res = _service.isListeningBluetooth();
    }

    Log.debug("<-isListeningBluetooth: " + res);

    return res;
  }


  public void startListeningBluetooth() {
    Log.info("->startListeningBluetooth()");

    if (_service != null) {
      if (!_service.isListeningBluetooth()) {
        _service.startListeningBluetooth();
      }
    }

    Log.info("<-startListeningBluetooth");
  }

  public void stopListeningBluetooth() {
    Log.info("->stopListeningBluetooth()");

    if (_service != null) {
      _service.stopListeningBluetooth();
    }

    Log.info("<-stopListeningBluetooth");
  }

  /**
   * Same pattern as the Wi-Fi list: a new list, empty when the service is not bound.
   */
  public List<Beacon> getBluetoothBeacons() {
    List<Beacon> res = new ArrayList<>();

    if (_service != null) {
      res.addAll(_service.getBluetoothBeaconList());
    }

    return res;
  }

  public Beacon getClosestBluetoothBeacon() {
    Log.debug("->getClosestBluetoothBeacon()");
    Beacon res = null;

    if (_service != null) {
      res = _service.getClosestBluetoothBeacon();
    }

    Log.debug("<-getClosestBluetoothBeacon return " + res);

    return res;
  }



  /* Gestion des Timers */
  private boolean siteIsInAlarm(long siteId) {
    // Voluntary timers are not considered; a site is in alarm when its immobility, verticality or
    // watchdog timer reports InAlarm.
    return (getImmobilityState(siteId) == SecurityTimerState.InAlarm)
    || (getVerticalityState(siteId) == SecurityTimerState.InAlarm)
    || (getWatchdogState(siteId) == SecurityTimerState.InAlarm);
  }

  /**
   * Creates the site's voluntary timer on first use, runs it only if it is Idle, and stores it
   * once; a second call while it runs does not restart it.
   */
  public void sendVolontary(long siteId) {
    Log.info("->sendVolontary(" + siteId + ")");

    SecurityTimerVoluntary timerVolontary = getTimerVolontary(siteId);
    if (timerVolontary == null) {
      timerVolontary = new SecurityTimerVoluntary(_context, siteId, _service, 10, 1000, this);
    }

    if (timerVolontary != null) {
      if (timerVolontary.getState() == SecurityTimerState.Idle) {
        timerVolontary.run();
      }
    }

    if (!_siteToVolontaryTimerMap.containsKey(siteId)) {
      _siteToVolontaryTimerMap.put(siteId, timerVolontary);
    }

    Log.info("<-sendVolontary");
  }

  /**
   * Aborts, then closes, then removes the timer. A close failure is logged and the entry is still
   * removed; an unknown id does nothing.
   */
  public void stopVolontary(long siteId) {
    Log.info("->stopVolontary(" + siteId + ")");

    SecurityTimerVoluntary timerVolontary = getTimerVolontary(siteId);
    if (timerVolontary != null) {
      timerVolontary.abort();
      try {
        timerVolontary.close();
      } catch (Exception e) {
        Log.error("Error closing timer for site " + siteId, e);
      }
    }
    _siteToVolontaryTimerMap.remove(siteId);

    Log.info("<-stopVolontary");
  }

  /**
   * Resets the timer but leaves it in the map.
   */
  public void resetVolontary(long siteId) {
    Log.info("->resetVolontary(" + siteId + ")");

    SecurityTimerVoluntary timerVolontary = getTimerVolontary(siteId);
    if (timerVolontary != null) {
      timerVolontary.reset();
    }

    Log.info("<-resetVolontary");
  }

  public void stopVolontaryOnAllSites() {
    // Iterate over a copy: stopping a timer removes it from the map
    for (Long siteId : new ArrayList<>(_siteToVolontaryTimerMap.keySet())) {
      try {
        stopVolontary(siteId);
      } catch (Exception e) {
        Log.error(e);
      }
    }
  }

  /**
   * Immobility support follows the service's accelerometer support; false when the service is not
   * bound.
   */
  public boolean isSupportedImmobility() {
    Log.debug("->isSupportedImmobility()");

    boolean res = false;

    if (_service != null) {
      res = _service.isSupportAccelerometer();
    }

    Log.debug("<-isSupportedImmobility return " + res);

    return res;
  }

  /**
   * Returns true only if the accelerometer is listening or starts now; when false, no timer is
   * created. Example: a stored delay of 60 becomes 60 × 1000 = 60 000 ms with 1 000 ms ticks. An
   * existing timer is reused and run again only if it is Idle.
   */
  public boolean startImmobility(long siteId) {
    Log.info("->startImmobility(" + siteId + ")");

    boolean res = false;

    if (_service != null) {
      res = _service.isListeningAccelerometer();
      if (!res) {
        res = _service.startListeningAccelerometer();
      }
    }

    if (res) {
      SecurityTimerImmobility timerImmobility = getTimerImmobility(siteId);
      if (timerImmobility == null) {
        // Without a context no timer is created, but the method still returns true.
        if (_context != null) {
          int defaultImmoDuration = getDefaultSecondBeforeSendImmobilityAlarm();
          defaultImmoDuration *= 1000;
          timerImmobility = new SecurityTimerImmobility(_context, siteId, _service, defaultImmoDuration, 1000, this);
        }
      }

      if (timerImmobility != null) {
        if (timerImmobility.getState() == SecurityTimerState.Idle) {
          timerImmobility.run();
        }
      }

      if (!_siteToImmobilityTimerMap.containsKey(siteId) && timerImmobility != null) {
        _siteToImmobilityTimerMap.put(siteId, timerImmobility);
      }
    }

    Log.info("<-startImmobility return " + res);

    return res;
  }

  /**
   * With notify true, a watchdog started for immobility is stopped too, unless verticality still
   * uses it. The call listener, onAlarmReseted and stopImmobilityOnAllSites pass false. The
   * accelerometer is released once no site has an immobility timer.
   */
  public void stopImmobility(long siteId, boolean notify) {
    Log.info("->stopImmobility(" + siteId + ", " + notify + ")");

    if (notify) {
      stopWatchdogIfRequired(siteId, AlarmType.Immobility);
    }

    SecurityTimerImmobility timerImmobility = getTimerImmobility(siteId);
    if (timerImmobility != null) {
      timerImmobility.abort();
      try {
        timerImmobility.close();
      } catch (Exception e) {
        Log.error("Error closing timer for site " + siteId, e);
      }
    }
    _siteToImmobilityTimerMap.remove(siteId);

    if (_service != null) {
      // Checked after the removal, so the stop of the last remaining site is the one that releases
      // the sensor.
      if (_service.isListeningAccelerometer() && (_siteToImmobilityTimerMap.size() == 0)) {
        _service.stopListeningAccelerometer();
      }
    }

    Log.info("<-stopImmobility");
  }

  /**
   * Resets the timer but leaves it in the map.
   */
  public void resetImmobility(long siteId) {
    Log.info("->resetImmobility(" + siteId + ")");

    SecurityTimerImmobility timerImmobility = getTimerImmobility(siteId);
    if (timerImmobility != null) {
      timerImmobility.reset();
    }

    Log.info("<-resetImmobility");
  }

  /**
   * True for any state other than Idle, InAlarm included.
   */
  public boolean immobilityIsStarted(long siteId) {
    Log.debug("->immobilityIsStarted(" + siteId + ")");
    boolean res = false;

    SecurityTimerImmobility timerImmobility = getTimerImmobility(siteId);
    if (timerImmobility != null) {
      res = (timerImmobility.getState() != SecurityTimerState.Idle);
    }

    Log.debug("<-immobilityIsStarted return " + res);

    return res;
  }

  public void stopImmobilityOnAllSites() {
    // Walks a copy of the keys, because stopImmobility removes entries; a failure on one site is
    // logged and the loop goes on.
    for (Long siteId : new ArrayList<>(_siteToImmobilityTimerMap.keySet())) {
      try {
        stopImmobility(siteId, false);
      } catch (Exception e) {
        Log.error(e);
      }
    }
  }

  public boolean isSupportedVerticality() {
    Log.debug("->isSupportedVerticality()");

    boolean res = false;

    if (_service != null) {
      res = _service.isSupportOrientation();
    }

    Log.debug("<-isSupportedVerticality return " + res);

    return res;
  }

  /**
   * Same pattern as startImmobility with the orientation sensor, but the timer is created even
   * when the context is null. Example: the default 60 s becomes 60 000 ms.
   */
  public boolean startVerticality(long siteId) {
    Log.info("->startVerticality(" + siteId + ")");

    boolean res = false;

    if (_service != null) {
      res = _service.isListeningOrientation();
      if (!res) {
        res = _service.startListeningOrientation();
      }
    }

    if (res) {
      SecurityTimerVerticality timerVerticality = getTimerVerticality(siteId);
      if (timerVerticality == null) {
        int defaultVertDuration = getDefaultSecondBeforeSendVerticalityAlarm();
        defaultVertDuration *= 1000;
        timerVerticality = new SecurityTimerVerticality(_context, siteId, _service, defaultVertDuration, 1000, this);
      }

      if (timerVerticality.getState() == SecurityTimerState.Idle) {
        timerVerticality.run();
      }

      if (!_siteToVerticalityTimerMap.containsKey(siteId)) {
        _siteToVerticalityTimerMap.put(siteId, timerVerticality);
      }
    }

    Log.info("<-startVerticality return " + res);

    return res;
  }

  /**
   * Orientation listening stops once no site has a verticality timer.
   */
  public void stopVerticality(long siteId, boolean notify) {
    Log.info("->stopVerticality(" + siteId + ", " + notify + ")");

    if (notify) {
      stopWatchdogIfRequired(siteId, AlarmType.Verticality);
    }

    SecurityTimerVerticality timerVerticality = getTimerVerticality(siteId);
    if (timerVerticality != null) {
      timerVerticality.abort();
      try {
        timerVerticality.close();
      } catch (Exception e) {
        Log.error("Error closing timer for site " + siteId, e);
      }
    }
    _siteToVerticalityTimerMap.remove(siteId);

    if (_service != null) {
      if (_service.isListeningOrientation() && (_siteToVerticalityTimerMap.size() == 0)) {
        _service.stopListeningOrientation();
      }
    }

    Log.info("<-stopVerticality");
  }

  public void resetVerticality(long siteId) {
    Log.info("->resetVerticality(" + siteId + ")");

    SecurityTimerVerticality timerVerticality = getTimerVerticality(siteId);
    if (timerVerticality != null) {
      timerVerticality.reset();
    }

    Log.info("<-resetVerticality");
  }

  /**
   * True for any state other than Idle, InAlarm included.
   */
  public boolean verticalityIsStarted(long siteId) {
    Log.debug("->verticalityIsStarted(" + siteId + ")");
    boolean res = false;

    SecurityTimerVerticality timerVerticality = getTimerVerticality(siteId);
    if (timerVerticality != null) {
      res = (timerVerticality.getState() != SecurityTimerState.Idle);
    }

    Log.debug("<-verticalityIsStarted return " + res);

    return res;
  }

  public void stopVerticalityOnAllSites() {
    for (Long siteId : new ArrayList<>(_siteToVerticalityTimerMap.keySet())) {
      try {
        stopVerticality(siteId, false);
      } catch (Exception e) {
        Log.error(e);
      }
    }
  }

  /**
   * Reuses the site's watchdog unless its delay or auto-resend setting differs. In that case a
   * running timer is aborted, removed by deleteWatchdog and replaced. Example: an existing 60 s
   * watchdog and a call with 120 give a new timer built with 120 000 ms. The timer runs only if it
   * is Idle, and it is put in the map only when the site has no entry.
   */
  public void startWatchdog(long siteId, int timeBeforeSendAlarm, boolean auto_resend, String alarmMessage) {
    Log.info("->startWatchdog(" + siteId + "," + timeBeforeSendAlarm + "," + auto_resend + "," + alarmMessage + ")");

    SecurityTimerWatchdog timerWatchdog = getTimerWatchdog(siteId);
    if (timerWatchdog == null) {
      timerWatchdog = new SecurityTimerWatchdog(_context, siteId, _service, timeBeforeSendAlarm * 1000, 1000, auto_resend, alarmMessage, this);
    } else {
      if (timerWatchdog.getTimeBeforeSendAlarm() != timeBeforeSendAlarm || timerWatchdog.isWatchdogAuto() != auto_resend) // Si les parametres sont differents, on detruie le timer actuel et on en recupere un nouveau
      {
        // Only a timer in the Start state is aborted before deletion.
        if (timerWatchdog.getState() == SecurityTimerState.Start) {
          timerWatchdog.abort();
        }
        deleteWatchdog(siteId);
        timerWatchdog = new SecurityTimerWatchdog(_context, siteId, _service, timeBeforeSendAlarm * 1000, 1000, auto_resend, alarmMessage, this);
      }

      // A kept timer takes the new message, which may be null.
      if (timerWatchdog.getAlarmMessage() != alarmMessage) {
        timerWatchdog.setAlarmMessage(alarmMessage);
      }
    }

    if (timerWatchdog != null) {
      if (timerWatchdog.getState() == SecurityTimerState.Idle) {
        timerWatchdog.run();
      }
    }

    if (!_siteToWatchdogTimerMap.containsKey(siteId)) {
      _siteToWatchdogTimerMap.put(siteId, timerWatchdog);
    }

    Log.info("<-startWatchdog");
  }

  /**
   * Delegates to the timer; does nothing when the site has no watchdog.
   */
  public void restartWatchdog(long siteId) {
    Log.info("->restartWatchdog(" + siteId + ")");

    SecurityTimerWatchdog timerWatchdog = getTimerWatchdog(siteId);
    if (timerWatchdog != null) {
      timerWatchdog.restart();
    }

    Log.info("<-restartWatchdog");
  }

  public void resetWatchdog(long siteId) {
    Log.info("->resetWatchdog(" + siteId + ")");

    SecurityTimerWatchdog timerWatchdog = getTimerWatchdog(siteId);
    if (timerWatchdog != null) {
      timerWatchdog.reset();
    }

    Log.info("<-resetWatchdog");
  }

  /**
   * Only aborts. The timer stays in the map, so state queries keep reading it and a later
   * startWatchdog reuses it.
   */
  public void stopWatchdog(long siteId, boolean notify) {
    Log.info("->stopWatchdog(" + siteId + ", " + notify + ")");

    SecurityTimerWatchdog timerWatchdog = getTimerWatchdog(siteId);
    if (timerWatchdog != null) {
      timerWatchdog.abort();
    }

    Log.info("<-stopWatchdog");
  }

  /**
   * Closes and removes without aborting, so callers abort first when the timer may be running.
   */
  private void deleteWatchdog(long siteId) {
    Log.info("->deleteWatchdog(" + siteId + ")");

    SecurityTimerWatchdog timerWatchdog = getTimerWatchdog(siteId);
    if (timerWatchdog != null) {
      try {
        timerWatchdog.close();
      } catch (Exception e) {
        Log.error("Error closing timer for site " + siteId, e);
      }
    }
    _siteToWatchdogTimerMap.remove(siteId);

    Log.info("<-deleteWatchdog");
  }

  /**
   * True for any state other than Idle, which includes a watchdog that is in alarm.
   */
  public boolean watchdogIsStarted(long siteId) {
    Log.debug("->watchdogIsStarted(" + siteId + ")");
    boolean res = false;

    SecurityTimerWatchdog timerWatchdog = getTimerWatchdog(siteId);
    if (timerWatchdog != null) {
      res = (timerWatchdog.getState() != SecurityTimerState.Idle);
    }

    Log.debug("<-watchdogIsStarted return " + res);

    return res;
  }

  /**
   * False when the site has no watchdog.
   */
  public boolean watchdogIsAutoRestart(long siteId) {
    Log.debug("->watchdogIsAutoRestart(" + siteId + ")");
    boolean res = false;

    SecurityTimerWatchdog timerWatchdog = getTimerWatchdog(siteId);
    if (timerWatchdog != null) {
      res = timerWatchdog.isWatchdogAuto();
    }

    Log.debug("<-watchdogIsAutoRestart return " + res);

    return res;
  }

  /**
   * 0 when the site has no watchdog; the call listener passes this value back into startWatchdog
   * when restarting after a call.
   */
  public int getWatchdogTotalTime(long siteId) {
    int result = 0;

    SecurityTimerWatchdog timerWatchdog = getTimerWatchdog(siteId);
    if (timerWatchdog != null) {
      result = timerWatchdog.getTotalTime();
    }

    return result;
  }

  /**
   * 0 when the site has no watchdog; startWatchdog compares this value with its
   * timeBeforeSendAlarm argument to decide whether to replace the timer.
   */
  public int getWatchdogSecondBeforeSendAlarm(long siteId) {
    int result = 0;

    SecurityTimerWatchdog timerWatchdog = getTimerWatchdog(siteId);
    if (timerWatchdog != null) {
      result = timerWatchdog.getTimeBeforeSendAlarm();
    }

    return result;
  }

  /**
   * Stops and then deletes each watchdog, so the map ends empty; a failure on one site is logged
   * and the loop goes on.
   */
  public void stopWatchdogOnAllSites() {
    for (Long siteId : new ArrayList<>(_siteToWatchdogTimerMap.keySet())) {
      try {
        stopWatchdog(siteId, false);
        deleteWatchdog(siteId);
      } catch (Exception e) {
        Log.error(e);
      }
    }
  }

  /**
   * A starting immobility or verticality timer may bring up a default watchdog. Every start event
   * is then forwarded to the timer listeners; watchdog and voluntary starts only log in the
   * switch.
   */
  @Override
  public void onTimerStart(long siteId, AlarmType alarmType, int seconds) {
    Log.debug("->onTimerStart(" + siteId + ", " + alarmType + ", " + seconds + ")");
    switch (alarmType) {
      case Immobility:
      case Verticality:
        startWatchdogIfRequired(siteId, alarmType);
        break;
      default:
        Log.warn("Alarm type unknown");
        break;
    }
    notifyTimerStart(siteId, alarmType, seconds);
    Log.debug("<-onTimerStart");
  }

  @Override
  public void onTimerTick(long siteId, AlarmType alarmType, int seconds) {
    notifyTimerTick(siteId, alarmType, seconds);
  }

  @Override
  public void onTimerAbort(long siteId, AlarmType alarmType) {
    Log.debug("->onTimerAbort(" + siteId + ", " + alarmType + ")");
    switch (alarmType) {
      case Immobility:
      case Verticality:
        stopWatchdogIfRequired(siteId, alarmType);
        break;
      default:
        Log.warn("Alarm type unknown");
        break;
    }
    notifyTimerAbort(siteId, alarmType);
    Log.debug("<-onTimerAbort");
  }

  /**
   * When a watchdog finishes, the app calls at once unless calls are reserved for send failures,
   * and always starts beeping. Preferences are read through _context without a null check, so the
   * manager must be initialized with a context.
   */
  @Override
  public void onTimerFinish(long siteId, AlarmType alarmType) {
    Log.debug("->onTimerFinish(" + siteId + ", " + alarmType + ")");
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
    boolean call_on_fail = prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_call_only_on_fail), false);

    switch (alarmType) {
      case Watchdog:
        if (!call_on_fail) {
          // Call right away unless calls are reserved for send failures
          generateCall(siteId);
        }
        startBeeping(_context);
        break;
      default:
        Log.warn("Alarm type unknown");
        break;
    }
    notifyTimerFinish(siteId, alarmType);
    Log.debug("<-onTimerFinish");
  }

  /**
   * Every type except the watchdog places the call as soon as sending begins, unless
   * call-only-on-fail is set; the watchdog's call comes from onTimerFinish instead.
   */
  @Override
  public void onAlarmSending(long siteId, AlarmType alarmType) {
    Log.debug("->onAlarmSending(" + siteId + ", " + alarmType + ")");

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
    boolean call_on_fail = prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_call_only_on_fail), false);

    switch (alarmType) {
      case Watchdog:
        // rien a faire
        break;
      default:
        if (!call_on_fail) {
          generateCall(siteId);
        }
        break;
    }
    notifyAlarmSending(siteId, alarmType);
    Log.debug("<-onAlarmSending");
  }

  /**
   * A finished send of an immobility or verticality alarm starts beeping whatever its success
   * flag; other types only log before listeners are told.
   */
  @Override
  public void onAlarmSent(long siteId, AlarmType alarmType, boolean success) {
    Log.debug("->onAlarmSent(" + siteId + ", " + alarmType + ", " + success + ")");
    switch (alarmType) {
      case Immobility:
      case Verticality:
        startBeeping(_context);
        break;
      default:
        Log.warn("Alarm type unknown");
        break;
    }
    notifyAlarmSent(siteId, alarmType, success);
    Log.debug("<-onAlarmSent");
  }

  /**
   * Send errors start beeping for the three sensor and watchdog types. With call-only-on-fail set,
   * the call is placed here instead of in onAlarmSending or onTimerFinish.
   */
  @Override
  public void onAlarmSendError(long siteId, AlarmType alarmType, Exception exception) {
    Log.debug("->onAlarmSendError(" + siteId + ", " + alarmType + ", " + exception + ")");
    switch (alarmType) {
      case Immobility:
      case Verticality:
      case Watchdog:
        startBeeping(_context);
        break;
      default:
        Log.warn("Alarm type unknown");
        break;
    }

    // On gere l'appel automatique
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
    boolean call_on_fail = prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_call_only_on_fail), false);
    if (call_on_fail) {
      generateCall(siteId);
    }
    notifyAlarmSendError(siteId, alarmType, exception);
    Log.debug("<-onAlarmSendError");
  }

  /**
   * Beeping stops as soon as a reset begins, before its result is known.
   */
  @Override
  public void onAlarmReseting(long siteId, AlarmType alarmType) {
    Log.debug("->onAlarmReseting(" + siteId + ", " + alarmType + ")");
    stopBeeping(_context);
    notifyAlarmReseting(siteId, alarmType);
    Log.debug("<-onAlarmReseting");
  }

  /**
   * After a reset, the matching timer is stopped with notify false. Listeners are told first,
   * while the timer is still in its map; for a watchdog the stop only aborts, and the entry stays.
   */
  @Override
  public void onAlarmReseted(long siteId, AlarmType alarmType, boolean success) {
    Log.debug("->onAlarmReseted(" + siteId + ", " + alarmType + ", " + success + ")");
    stopBeeping(_context);
    notifyAlarmReseted(siteId, alarmType, success);
    switch (alarmType) {
      case Immobility:
        stopImmobility(siteId, false);
        break;
      case Verticality:
        stopVerticality(siteId, false);
        break;
      case Watchdog:
        stopWatchdog(siteId, false);
        break;
      case Voluntary:
        stopVolontary(siteId);
        break;
      default:
        Log.warn("Alarm type unknown");
        break;
    }
    Log.debug("<-onAlarmReseted");
  }

  /**
   * Beeping is not touched here, so it keeps going after a failed reset.
   */
  @Override
  public void onAlarmResetError(long siteId, AlarmType alarmType, Exception exception) {
    Log.debug("->onAlarmResetError(" + siteId + ", " + alarmType + ", " + exception + ")");
    notifyAlarmResetError(siteId, alarmType, exception);
    Log.debug("<-onAlarmResetError");
  }

  @Override
  public void onStateChanged(long siteId, AlarmType alarmType, SecurityTimerState state) {
    Log.debug("->onStateChanged(" + siteId + ", " + alarmType + ", " + state + ")");
    notifyStateChanged(siteId, alarmType, state);
    Log.debug("<-onStateChanged");
  }

  /**
   * Calls the configured number when calls are enabled, the number is non-empty and CALL_PHONE is
   * granted; otherwise it returns without calling. Android requires FLAG_ACTIVITY_NEW_TASK to
   * start an activity from a context that is not an activity. The call flags are set only after
   * startActivity returns, so a failed start leaves them unchanged.
   */
  private void generateCall(long siteId) {
    Log.debug("->generateCall(" + siteId + ")");
    try {
      if (_context != null) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        boolean call_enabled = prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_call_enable), false);
        if (call_enabled) {
          String number = prefs.getString(_context.getResources().getString(R.string.pref_secu_call_number), null);
          if (number != null && !"".equals(number)) {
            if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
              Log.warn("CALL_PHONE PERMISSION_DENIED");
              return;
            }
            Log.info("Called number:" + number);
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.setData(Uri.parse("tel:" + number));
            _context.startActivity(callIntent);
            _callInitiatedByAlertMobile = true;
            _callSiteId = siteId;
          }
        }
      }
    } catch (Exception e) {
      Log.error(e);
    }
    Log.debug("<-generateCall");
  }

  /**
   * Polls until one site connects, then starts that site's boot-time timers and cancels itself.
   * onFinish does nothing, so if the countdown runs out first, no timer starts.
   */
  private class SiteConnectionTimer extends CountDownTimer {
    /**
     * Own logger, shadowing the manager's, so errors are logged under this class.
     */
    private final Logger Log = LogManager.getLogger(SiteConnectionTimer.class);

    private final long _siteId;
    private final Context _context;

    public SiteConnectionTimer(Context context, long siteId, long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
      this._context = context;
      this._siteId = siteId;
    }

    /**
     * Preferences are read again on every tick, so changes made during the wait take effect.
     * Location listening is requested on each tick, and each start method skips a source that is
     * already listening.
     */
    @Override
    public void onTick(long l) {
      try {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        if (prefs != null) {
          boolean is_security_enabled = prefs.getBoolean(_context.getResources().getString(R.string.restrictions_security_key), true);
          boolean is_volontary_enabled = is_security_enabled && prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_vol_alarm_on_outgoing_call), false);
          boolean is_immobility_enabled = is_security_enabled && prefs.getBoolean(_context.getResources().getString(R.string.restrictions_security_enable_immobility_key), true);
          boolean is_vertical_enabled = is_security_enabled && prefs.getBoolean(_context.getResources().getString(R.string.restrictions_security_enable_vertical_key), true);
          boolean is_watchdog_enabled = is_security_enabled && prefs.getBoolean(_context.getResources().getString(R.string.restrictions_security_enable_watchdog_key), true);
          boolean start_immobility = is_immobility_enabled && prefs.getBoolean(_context.getResources().getString(R.string.start_immobility), false);
          boolean start_vertical = is_vertical_enabled && prefs.getBoolean(_context.getResources().getString(R.string.start_vertical), false);
          boolean start_watchdog = is_watchdog_enabled && prefs.getBoolean(_context.getResources().getString(R.string.start_watchdog), false);
          boolean is_watchdog_use_default_param = prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_watch_use_default_param), false);

          if (is_volontary_enabled || start_immobility || start_vertical || start_watchdog) {
            startListeningGps();
            startListeningWifi();
            startListeningBluetooth();
          }

          // Looks the site up by the stored id, not by position in the list.
          Site site = SiteManager.getInstance().getSite(_siteId);
          if (site != null && site.isConnected()) {
            // The watchdog is started first, with stored defaults, and only when default
            // parameters are enabled.
            if (start_watchdog && is_watchdog_use_default_param) {
              int watchdog_timer = prefs.getInt(_context.getResources().getString(R.string.pref_secu_watch_timer), 60);
              boolean watchdog_auto_resend = prefs.getBoolean(_context.getResources().getString(R.string.pref_secu_watch_auto_resend), true);
              startWatchdog(site.getId(), watchdog_timer, watchdog_auto_resend, null);
            }

            if (start_vertical) startVerticality(site.getId());
            if (start_immobility) startImmobility(site.getId());

            // Cancels only once the site is connected; until then the countdown keeps polling.
            cancel();
          }
        }
      } catch (Exception e) {
        Log.error(e);
      }
    }

    @Override
    public void onFinish() {
    }
  }
}
