/*
 * Abstract base for countdown timers that end by raising an alarm for one site. Subclasses supply
 * run, abort, reset and restart. This class holds the timer state, forwards each event to one
 * optional OnSecurityTimerListener tagged with the site id, and starts alarm create and reset
 * requests through the site looked up in SiteManager. Creating an alarm first builds a location
 * from the service's GPS fix plus the connected Wi-Fi access point and the closest Bluetooth
 * beacon. The constructor registers with SiteManager and BatteryManager, and removeListener undoes
 * both. As a result, deleting the site aborts the timer, and charging can pause and resume it.
 */
package com.zalveren.alert.mobile.v2.timers;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.ScanResult;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.zalveren.alert.mobile.sdk.entities.Location;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;
import com.zalveren.alert.mobile.sdk.entities.enums.BeaconType;
import com.zalveren.alert.mobile.sdk.events.CreateAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.ResetAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.CreateAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.ResetAlarmCompleted;
import com.zalveren.alert.mobile.sdk.tasks.CreateAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.CreateAlarmExAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.ResetAlarmAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.helpers.CountDownTimer;
import com.zalveren.alert.mobile.v2.managers.BatteryManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.zalveren.alert.mobile.v2.services.IAlertSecurityService;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class SecurityTimer extends CountDownTimer implements SiteManager.SiteManagerListener, BatteryManager.OnBatteryManagerListener {

	private static final Logger Log = LogManager.getLogger(SecurityTimer.class);

	/**
	 * Receives every notify call. It may be null, in which case all notifications are dropped.
	 */
	private final OnSecurityTimerListener mOnSecurityManagerListener;
	
	/**
	 * Used in state-change notifications and in the failure events built in the catch blocks. The
	 * asynchronous callbacks instead report the type carried by each event.
	 */
	protected final AlarmType _type;
	protected final Context _context;
	protected final long _siteId;
	/**
	 * Source of GPS and beacon readings for getLocation. When it is null, alarms carry an empty
	 * location with no beacons.
	 */
	protected IAlertSecurityService _service;
	
	protected final Vibrator _vibrator;
	/**
	 * Plays on the notification stream at volume 100, the top of ToneGenerator's 0 to 100 range.
	 */
	protected final ToneGenerator _toneGenerator;
	
	protected int _timeBeforeSendAlarm;
	private SecurityTimerState _state;

	/**
	 * Updated only while the disable-on-charge preference is on, so with the preference off it
	 * keeps its last value.
	 */
	protected boolean _isCharging;
	/**
	 * Set when charging begins while the state is Start, so that the next unplug knows to run the
	 * timer again. Cleared on that unplug.
	 */
	protected boolean _wasStartedBeforeCharge;

	public SecurityTimer(final AlarmType type, final Context context, final long siteId, final IAlertSecurityService service, final long millisInFuture, final long countDownInterval, final OnSecurityTimerListener listener) {
		super(millisInFuture, countDownInterval);
		_type = type;
		_context = context;
		_siteId = siteId;
		_service = service;
		// Whole seconds, truncated: 10500 ms gives 10.
		_timeBeforeSendAlarm = (int)(millisInFuture / 1000);
		mOnSecurityManagerListener = listener;
		_state = SecurityTimerState.Idle;
		_vibrator = (Vibrator)_context.getSystemService(Context.VIBRATOR_SERVICE);
		_toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
		// Registration lets onSiteDeleted abort this timer when its site is removed.
		SiteManager.getInstance().addSiteManagerListener(this);
		_isCharging = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
		// The preference defaults to true when unset. Reading the charging status here means the
		// timer knows it before any battery event arrives.
		if (preferences != null && preferences.getBoolean(_context.getResources().getString(R.string.pref_secu_disable_on_charge), true))
			_isCharging = BatteryManager.getInstance().isCharging();
		BatteryManager.getInstance().addBatteryManagerListener(this);
	}

    public abstract void run();

    public abstract void abort();

    public abstract void reset();

    public abstract void restart();

    /**
     * Repeats removeListener's unregistration if the object is collected while still registered.
     */
    @Override
	protected void finalize() {
		BatteryManager.getInstance().removeBatteryManagerListener(this);
		SiteManager.getInstance().removeSiteManagerListener(this);
	}

	/**
	 * Call this when discarding the timer; it undoes both registrations made in the constructor.
	 */
	public void removeListener() {
		BatteryManager.getInstance().removeBatteryManagerListener(this);
		SiteManager.getInstance().removeSiteManagerListener(this);
	}
	
	public SecurityTimerState getState() {
		return _state;
	}
	
	/**
	 * The field is updated before the listener is told, so getState called from onStateChanged
	 * already returns the new state. Setting the same state again still notifies.
	 */
	protected void setState(SecurityTimerState state) {
		Log.debug("->setState " + _type + "->" + state);
		_state = state;
		notifyStateChanged(_type, state);
		Log.debug("<-setState");
	}
	
	public int getTimeBeforeSendAlarm() {
		return _timeBeforeSendAlarm;
	}
	
	/**
	 * Each notify method forwards to the listener with this timer's site id and does nothing when
	 * there is no listener.
	 */
	protected void notifyTimerStart(final AlarmType alarmType, final int seconds) {
		if (mOnSecurityManagerListener != null)
			mOnSecurityManagerListener.onTimerStart(_siteId, alarmType, seconds);
	}
	
	protected void notifyTimerTick(final AlarmType alarmType, final int secondsLeft) {
		if (mOnSecurityManagerListener != null)
			mOnSecurityManagerListener.onTimerTick(_siteId, alarmType, secondsLeft);
	}

    protected void notifyTimerAbort(final AlarmType alarmType) {
        if (mOnSecurityManagerListener != null)
            mOnSecurityManagerListener.onTimerAbort(_siteId, alarmType);
    }

	protected void notifyTimerFinish(final AlarmType alarmType) {
		if (mOnSecurityManagerListener != null)
			mOnSecurityManagerListener.onTimerFinish(_siteId, alarmType);
	}
	
	protected void notifyAlarmSending(final AlarmType alarmType) {
		if (mOnSecurityManagerListener != null)
			mOnSecurityManagerListener.onAlarmSending(_siteId, alarmType);
	}
	
	protected void notifyAlarmSent(final AlarmType alarmType, final boolean success) {
		if (mOnSecurityManagerListener != null)
			mOnSecurityManagerListener.onAlarmSent(_siteId, alarmType, success);
	}
	
	protected void notifyAlarmSendError(final AlarmType alarmType, final Exception e) {
		if (mOnSecurityManagerListener != null)
			mOnSecurityManagerListener.onAlarmSendError(_siteId, alarmType, e);
	}
	
	protected void notifyAlarmResetting(final AlarmType alarmType) {
		if (mOnSecurityManagerListener != null)
			mOnSecurityManagerListener.onAlarmReseting(_siteId, alarmType);
	}
	
	protected void notifyAlarmResetted(final AlarmType alarmType, final boolean success) {
		if (mOnSecurityManagerListener != null)
			mOnSecurityManagerListener.onAlarmReseted(_siteId, alarmType, success);
	}
	
	protected void notifyAlarmResetError(final AlarmType alarmType, final Exception e) {
		if (mOnSecurityManagerListener != null)
			mOnSecurityManagerListener.onAlarmResetError(_siteId, alarmType, e);
	}
	
	private void notifyStateChanged(final AlarmType alarmType, final SecurityTimerState state) {
		if (mOnSecurityManagerListener != null)
			mOnSecurityManagerListener.onStateChanged(_siteId, alarmType, state);
	}
	
	/**
	 * Each source sits in its own try block, so a failure in one is logged and the others still
	 * contribute. The GPS fix becomes the base location, and at most one Wi-Fi and one Bluetooth
	 * beacon are added to it.
	 */
	private Location getLocation() {
		android.location.Location locationGps = null;
		try {
			if (_service != null)
				locationGps = _service.getGpsLocation();
		} catch (Exception e) {
			Log.error(e);
		}
		Location location = (locationGps != null) ? new Location(locationGps) : new Location();

		try {
			if (_service != null && _service.isListeningWifi()) {
				ScanResult wifiBeacon = _service.getConnectedWifiBeacon();
				if (wifiBeacon != null) {
					com.zalveren.alert.mobile.sdk.entities.Beacon b = new com.zalveren.alert.mobile.sdk.entities.Beacon();
					// Maximum beacon id length, default 17. The BSSID is cut only when it is
					// longer than the limit and the limit is positive, so 0 or a negative value
					// keeps the full id. A standard BSSID is 17 characters, so the default keeps
					// it whole.
					Integer ssidSize = PreferenceManager.getDefaultSharedPreferences(_context).getInt(_context.getResources().getString(R.string.pref_secu_wifi_beacon_ssid_size), 17);
					String id = wifiBeacon.BSSID;
					if (id.length() > ssidSize && ssidSize > 0)
						id = id.substring(0, ssidSize);
					b.setId(id);
					// An empty SSID gives no useful name, so the id is used as the name instead.
					if("".equals(wifiBeacon.SSID)) {
						b.setName(id);
					} else {
						b.setName(wifiBeacon.SSID);
					}
					// The beacon timestamp is taken in GMT at the moment of reading.
					Calendar date = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
					date.setTimeInMillis(System.currentTimeMillis());
					b.setDate(date);
					b.setType(BeaconType.Wifi);
					// Numeric type code stored next to the enum: 1 for Wi-Fi here, 2 for Bluetooth
					// below.
					b.setTypeInt(1);
					// For Wi-Fi this field holds the signal level in dBm, whereas the Bluetooth
					// beacon below stores its estimated distance.
					b.setAccuracy(wifiBeacon.level);
					location.addBeacon(b);
				}
			}
		} catch (Exception e) {
			Log.error(e);
		}

		try {
			if (_service != null && _service.isListeningBluetooth()) {
				org.altbeacon.beacon.Beacon bluetoothBeacon = _service.getClosestBluetoothBeacon();
				if (bluetoothBeacon != null) {
					com.zalveren.alert.mobile.sdk.entities.Beacon b = new com.zalveren.alert.mobile.sdk.entities.Beacon();
					// The id joins the beacon's three identifiers with dots, each trimmed, and the
					// name is its Bluetooth address.
					b.setId(bluetoothBeacon.getId1().toString().trim() + "." + bluetoothBeacon.getId2().toString().trim() + "." + bluetoothBeacon.getId3().toString().trim());
					b.setName(bluetoothBeacon.getBluetoothAddress().trim());
					Calendar date = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
					date.setTimeInMillis(System.currentTimeMillis());
					b.setDate(date);
					b.setType(BeaconType.Bluetooth);
					b.setTypeInt(2);
					b.setAccuracy(bluetoothBeacon.getDistance());
					location.addBeacon(b);
				}
			}
		} catch (Exception e) {
			Log.error(e);
		}
		
		return location;
	}
	
	/**
	 * Returns the started task, or null when there is no context or site, or when setup throws.
	 * The inner callback first notifies this timer's listener (sending, then either sent with the
	 * result or a send error), and only then passes the same event to onCompleted with the inner
	 * callback as sender. When setup throws, it is reported as a send error and onCompleted gets a
	 * failed completion built with _type and this timer as sender. No callback fires when the site
	 * is missing.
	 */
	protected CreateAlarmAsyncTask createAlarm(final AlarmType alarmType, final Calendar date, final CreateAlarmCompleted onCompleted) {
		Log.info("->createAlarm(" + alarmType + ", " + date + ")");
		CreateAlarmAsyncTask createAlarmAsyncTask = null;
		if (_context != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
			String deviceNumber = preferences.getString(_context.getResources().getString(R.string.device_number), null);
			try {
				Site site = SiteManager.getInstance().getSite(_siteId);
				if (site != null) {
					// The location is collected synchronously on the calling thread before the
					// request is handed to the site.
					Location location = getLocation();
					createAlarmAsyncTask = site.createAlarm(_context, deviceNumber, alarmType, location, date, new CreateAlarmCompleted() {
						
						@Override
						public void onCreateAlarmStarted(Object sender, AlarmType alarmType) {
							Log.debug("->onCreateAlarmStarted(" + alarmType + ")");
							notifyAlarmSending(alarmType);
							if (onCompleted != null)
								onCompleted.onCreateAlarmStarted(this, alarmType);
							Log.debug("<-onCreateAlarmStarted(" + alarmType + ")");
						}
						
						@Override
						public void onCreateAlarmCompleted(Object sender, CreateAlarmAsyncCompletedEventArgs e) {
							final AlarmType alarmType = e.getAlarmType();
							Log.debug("->onCreateAlarmCompleted(" + alarmType + ")");
							if (e.getError() != null)
								notifyAlarmSendError(alarmType, e.getError());
							else
								notifyAlarmSent(alarmType, e.getResult());
							if (onCompleted != null)
								onCompleted.onCreateAlarmCompleted(this, e);
							Log.debug("<-onCreateAlarmCompleted(" + alarmType + ")");
						}
					}, null);
				}
			} catch (Exception e) {
				Log.error(e);
				notifyAlarmSendError(alarmType, e);
				if (onCompleted != null)
					onCompleted.onCreateAlarmCompleted(this, new CreateAlarmAsyncCompletedEventArgs(_type, false, e, false, null));
			}
		}
		// Runs whether or not a request was started, clearing the physical-button
		// voluntary-trigger flag. apply writes it asynchronously.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean("physicalButtonVoluntaryTriggered", false);
		preferencesEditor.apply();
		Log.info("<-createAlarm(" + alarmType + ")");
		return createAlarmAsyncTask;
	}

	/**
	 * Same flow as createAlarm, with extra passed to the site. This variant leaves the
	 * physicalButtonVoluntaryTriggered flag untouched.
	 */
	protected CreateAlarmExAsyncTask createAlarmEx(final AlarmType alarmType, final Calendar date, final String extra, final CreateAlarmCompleted onCompleted) {
		Log.info("->createAlarmEx(" + alarmType + ", " + date + ")");
		CreateAlarmExAsyncTask createAlarmExAsyncTask = null;
		if (_context != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
			String deviceNumber = preferences.getString(_context.getResources().getString(R.string.device_number), null);
			try {
				Site site = SiteManager.getInstance().getSite(_siteId);
				if (site != null) {
					Location location = getLocation();
					// extra is handed to the site unchanged, and the callback follows the same
					// notification order as in createAlarm.
					createAlarmExAsyncTask = site.createAlarmEx(_context, deviceNumber, alarmType, location, date, extra, new CreateAlarmCompleted() {

						@Override
						public void onCreateAlarmStarted(Object sender, AlarmType alarmType) {
							Log.debug("->onCreateAlarmStarted(" + alarmType + ")");
							notifyAlarmSending(alarmType);
							if (onCompleted != null)
								onCompleted.onCreateAlarmStarted(this, alarmType);
							Log.debug("<-onCreateAlarmStarted(" + alarmType + ")");
						}

						@Override
						public void onCreateAlarmCompleted(Object sender, CreateAlarmAsyncCompletedEventArgs e) {
							final AlarmType alarmType = e.getAlarmType();
							Log.debug("->onCreateAlarmCompleted(" + alarmType + ")");
							if (e.getError() != null)
								notifyAlarmSendError(alarmType, e.getError());
							else
								notifyAlarmSent(alarmType, e.getResult());
							if (onCompleted != null)
								onCompleted.onCreateAlarmCompleted(this, e);
							Log.debug("<-onCreateAlarmCompleted(" + alarmType + ")");
						}
					}, null);
				}
			} catch (Exception e) {
				Log.error(e);
				notifyAlarmSendError(alarmType, e);
				if (onCompleted != null)
					onCompleted.onCreateAlarmCompleted(this, new CreateAlarmAsyncCompletedEventArgs(_type, false, e, false, null));
			}
		}
		Log.info("<-createAlarmEx(" + alarmType + ")");
		return createAlarmExAsyncTask;
	}
	
	/**
	 * The site lookup sits inside the try, so an exception from SiteManager also becomes a reset
	 * error. The listener hears onAlarmReseting from the start callback and onAlarmResetError from
	 * a synchronous exception. The completion callback only logs and forwards to onCompleted,
	 * passing the inner callback as sender. Returns null when there is no context or site, or when
	 * setup throws.
	 */
	protected ResetAlarmAsyncTask resetAlarm(final AlarmType alarmType, final ResetAlarmCompleted onCompleted) {
		Log.info("->resetAlarm(" + alarmType + ")");
		ResetAlarmAsyncTask resetAlarmAsyncTask = null;
		try {
			Site site = SiteManager.getInstance().getSite(_siteId);
			if (_context != null && site != null) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
				String deviceNumber = preferences.getString(_context.getResources().getString(R.string.device_number), null);
				// Reset time is the current time in the device's default time zone, unlike beacon
				// timestamps, which use GMT.
				Calendar date = Calendar.getInstance();
				resetAlarmAsyncTask = site.resetAlarm(_context, deviceNumber, alarmType, date, new ResetAlarmCompleted() {
					
					@Override
					public void onResetAlarmStarted(Object sender, AlarmType alarmType) {
						Log.debug("->onResetAlarmStarted(" + alarmType + ")");
						notifyAlarmResetting(alarmType);
						if (onCompleted != null)
							onCompleted.onResetAlarmStarted(this, alarmType);
						Log.debug("<-onResetAlarmStarted(" + alarmType + ")");
					}
					
					@Override
					public void onResetAlarmCompleted(Object sender, ResetAlarmAsyncCompletedEventArgs e) {
						Log.debug("<-onResetAlarmCompleted(" + e.getAlarmType() + ")");
						if (onCompleted != null)
							onCompleted.onResetAlarmCompleted(this, e);
					}
				}, null);
			}
		} catch (Exception e) {
			Log.error(e);
			notifyAlarmResetError(alarmType, e);
			if (onCompleted != null)
				onCompleted.onResetAlarmCompleted(this, new ResetAlarmAsyncCompletedEventArgs(_type, false, e, false, null));
		}
		Log.info("<-resetAlarm(" + alarmType + ")");
		return resetAlarmAsyncTask;
	}	
	
	@Override
	public void onSiteCreated(long siteId) {
	}
	
	@Override
	public void onSiteUpdated(long siteId) {
	}
	
	/**
	 * Only the deletion of this timer's own site aborts it; every other site event is ignored.
	 */
	@Override
	public void onSiteDeleted(long siteId) {
		if (siteId == _siteId)
			abort();
	}
	
	@Override
	public void onSiteStateChanged(long siteId, boolean state) {
	}

	/**
	 * Acts only while disable-on-charge is on (default true). Plugging in during Start sets the
	 * mark, and a marked timer that is not Voluntary is aborted. Unplugging runs a marked
	 * non-Voluntary timer again and then clears the mark. A Voluntary timer can be marked, but it
	 * is neither aborted nor rerun.
	 */
	@Override
	public void onBatteryStatusChanged(boolean isCharging) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
		if (preferences != null && preferences.getBoolean(_context.getResources().getString(R.string.pref_secu_disable_on_charge), true)) {
			_isCharging = isCharging;
			if (isCharging) {
				if (_state == SecurityTimerState.Start)
					_wasStartedBeforeCharge = true;
				if (_wasStartedBeforeCharge && _type != AlarmType.Voluntary)
					abort();
			}
			else {
				// The mark is checked before it is cleared, so run is called once per unplug that
				// follows a marked plug-in.
				if (_wasStartedBeforeCharge && _type != AlarmType.Voluntary)
					run();
				_wasStartedBeforeCharge = false;
			}
		}
	}
}
