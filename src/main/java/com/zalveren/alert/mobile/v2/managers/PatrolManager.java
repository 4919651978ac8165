/*
 * Wraps a bound AlertSecurityService that handles GPS, Wi-Fi and Bluetooth beacon scanning, and
 * builds an SDK Location from the latest GPS fix plus the connected Wi-Fi access point and the
 * closest Bluetooth beacon. initialize starts an asynchronous bind, and _service stays null until
 * onServiceConnected runs. Until then every method checks for null and returns false, null or an
 * empty list, and the start and stop methods do nothing. uninitialize unbinds and clears the
 * service reference.
 */
package com.zalveren.alert.mobile.v2.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.zalveren.alert.mobile.sdk.entities.enums.BeaconType;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.services.AlertSecurityService;
import com.zalveren.alert.mobile.v2.services.AlertSecurityServiceBinder;
import com.zalveren.alert.mobile.v2.services.IAlertSecurityService;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.altbeacon.beacon.Beacon;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PatrolManager {
	private static final Logger Log = LogManager.getLogger(PatrolManager.class);

	public interface OnSecurityManagerAlarmListener{}
	
	public boolean mIsInitialized;

	// Calling Application Context
	Context _context;
	/**
	 * Set only from the connection callback and cleared by uninitialize; every method that reads
	 * it checks it for null first.
	 */
	private IAlertSecurityService _service;
	private ServiceConnection _serviceConnection;
	/**
	 * Holds what bindService returned, and uninitialize unbinds only when it is true.
	 */
	private boolean _isServiceBinding;

	private static volatile PatrolManager instance = null;
	private PatrolManager() {    }

	public synchronized static PatrolManager getInstance() {
		if (instance == null) {
			instance = new PatrolManager();
		}
		return instance;
	}

	/**
	 * A null context skips binding but still marks the manager initialized. If binding throws, the
	 * exception is logged and the flag stays false, so initialize can be called again.
	 */
	public void initialize(Context context) throws InvalidObjectException {
		Log.info("->initialize(" + context + ")");
		if(mIsInitialized)
			throw new InvalidObjectException("Already initialized");

		try
		{
			// Context
			_context = context;
			if(_context != null)
			{
				// Security Service Connection
				Intent intent = new Intent(_context, AlertSecurityService.class);
				_serviceConnection = new SecurityServiceConnection();
				// BIND_AUTO_CREATE starts the service if it is not running; a false return means
				// the system could not bind it.
				_isServiceBinding = _context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
			}

			mIsInitialized = true;
		}
		catch(Exception ex)
		{
			Log.error(ex);
		}
		
		Log.info("<-initialize");
	}

	public void uninitialize() throws InvalidObjectException
	{
		Log.info("->uninitialize()");
		if(!mIsInitialized)
			throw new InvalidObjectException("Not initialized");

		try
		{
			if(_isServiceBinding && _serviceConnection != null && _context != null)
			{
				_context.unbindService(_serviceConnection);
				_isServiceBinding = false;	
			}
		}
		catch(Exception ex)
		{
			Log.error(ex);
		}
		
		// Cleared whether or not unbinding succeeded, so later calls take the not-bound path.
		_service = null;
		mIsInitialized = false;
		Log.info("<-uninitialize");
	}

	// GPS
	
	public boolean isListeningGps()
	{
		boolean ret = false;
		
		Log.debug("->isListeningGps()");
		
		// Devices whose service reports no GPS support return false without asking for the
		// listening state.
		if(_service != null && _service.isSupportGps())
			ret = _service.isListeningGps();
		
		Log.debug("<-isListeningGps: " + ret);
		return ret;
	}
	
	public void startListeningGps()
	{
		Log.info("->startListeningGps()");
		// Starts only when GPS is supported and not already listening, so repeated calls do not
		// restart it.
		if(_service != null && _service.isSupportGps() && !_service.isListeningGps())
		{
			_service.startListeningGps();
		}	
		
		Log.info("<-startListeningGps");
	}
	
	public void stopListeningGps()
	{
		Log.info("->stopListeningGps()");
		
		if(_service != null)
			_service.stopListeningGps();
		
		Log.info("<-stopListeningGps");
	}
	
	public Location getGPS()
	{
		if(_service != null)
			return _service.getGpsLocation();
		
		return null;
	}

	// WIFI
	
	public boolean isListeningWifi()
	{
		boolean ret = false;
		
		Log.debug("->isListeningWifi()");
		
		if(_service != null)
			ret = _service.isListeningWifi();
		
		Log.debug("<-isListeningWifi: " + ret);
		return ret;
	}
	
	public void startListeningWifi()
	{
		Log.info("->startListeningWifi()");
		if(_service != null && !_service.isListeningWifi())
		{
			_service.startListeningWifi();
		}	
		
		Log.info("<-startListeningBeacon");
	}
	
	public void stopListeningWifi()
	{
		Log.info("->stopListeningWifi()");
		
		if(_service != null)
			_service.stopListeningWifi();
		
		Log.info("<-stopListeningWifi");
	}

	public List<ScanResult> getWifiBeacons()
	{
		// The service's entries are copied into a new list, so the caller gets its own list, or an
		// empty one when not bound.
		List<ScanResult> list = new ArrayList<ScanResult>();
		if(_service != null)
			list.addAll(_service.getWifiBeaconList());

		return list;
	}
	
	public ScanResult getClosestWifiBeacon()
	{
		ScanResult ret = null;
		
		Log.debug("->getClosestWifiBeacon()");
		
		if(_service != null)
			ret = _service.getClosestWifiBeacon();
		
		Log.debug("<-getClosestWifiBeacon return " + ret);
		return ret; 
	}

	public ScanResult getConnectedWifiBeacon()
	{
		ScanResult ret = null;
		
		Log.debug("->getConnectedWifiBeacon()");
		
		if(_service != null)
			ret = _service.getConnectedWifiBeacon();
		
		Log.debug("<-getConnectedWifiBeacon return " + ret);
		return ret; 
	}
	
	// Bluetooth
	
	public boolean isListeningBluetooth()
	{
		boolean ret = false;
		
		Log.debug("->isListeningBluetooth()");
		
		if(_service != null)
			ret = _service.isListeningBluetooth();
		
		Log.debug("<-isListeningBluetooth: " + ret);
		return ret;
	}
	
	public void startListeningBluetooth()
	{
		Log.info("->startListeningBluetooth()");
		if(_service != null && !_service.isListeningBluetooth())
		{
			_service.startListeningBluetooth();
		}	
		
		Log.info("<-startListeningBluetooth");
	}
	
	public void stopListeningBluetooth()
	{
		Log.info("->stopListeningBluetooth()");
		
		if(_service != null)
			_service.stopListeningBluetooth();
		
		Log.info("<-stopListeningBluetooth");
	}

	public List<Beacon> getBluetoothBeacons()
	{
		List<Beacon> list = new ArrayList<Beacon>();
		if(_service != null)
			list.addAll(_service.getBluetoothBeaconList());

		return list;
	}
	
	public Beacon getClosestBluetoothBeacon()
	{
		Beacon ret = null;
		
		Log.debug("->getClosestBluetoothBeacon()");
		
		if(_service != null)
			ret = _service.getClosestBluetoothBeacon();
		
		Log.debug("<-getClosestBluetoothBeacon return " + ret);
		return ret;
	}

	/**
	 * Each source has its own try block, so a failure in one still leaves the others in the
	 * result. With no GPS fix an empty Location is still returned, and beacons are added only
	 * while that scan type is listening.
	 */
	public com.zalveren.alert.mobile.sdk.entities.Location getLocation(Context context)
	{
		Location t = null;
		try
		{
			if(_service != null)
				t = _service.getGpsLocation();
		}
		catch(Exception ex)
		{
			Log.error(ex);	
		}
		
		com.zalveren.alert.mobile.sdk.entities.Location locationEntity = null;
		
		if(t != null)
			locationEntity = new com.zalveren.alert.mobile.sdk.entities.Location(t);
		else
			locationEntity = new com.zalveren.alert.mobile.sdk.entities.Location();
		
		// Wifi
		try
		{
			if(_service != null && _service.isListeningWifi())
			{
				ScanResult wifiBeacon = _service.getConnectedWifiBeacon();
				if(wifiBeacon != null)
				{
					com.zalveren.alert.mobile.sdk.entities.Beacon beacon = new com.zalveren.alert.mobile.sdk.entities.Beacon();	
					
					// The BSSID is cut to a length read from preferences, 17 by default; a size of
					// 0 or below turns truncation off. For example, with size 10,
					// "aa:bb:cc:dd:ee:ff" becomes "aa:bb:cc:d".
					int valueSize = PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getResources().getString(R.string.pref_secu_wifi_beacon_ssid_size), 17);

					String bssid = wifiBeacon.BSSID;
					if(bssid.length() > valueSize && valueSize > 0)
						bssid = bssid.substring(0, valueSize);
					
					beacon.setId(bssid);
					// An empty SSID falls back to the cut BSSID as the name; any other SSID, null
					// included, is used as it is.
					if("".equals(wifiBeacon.SSID))
						beacon.setName(bssid);
					else
						beacon.setName(wifiBeacon.SSID);
					
					Calendar now = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));	
					now.setTimeInMillis(System.currentTimeMillis());
					beacon.setDate(now);

					beacon.setType(BeaconType.Wifi);
					// Accuracy is filled from the scan's signal level, which ScanResult gives in
					// dBm.
					beacon.setAccuracy(wifiBeacon.level);
					
					locationEntity.addBeacon(beacon);
				}
			}
		}
		catch(Exception ex)
		{
			Log.error(ex);	
		}
		
		try
		{
			// Beacon (Bluetooth)
			if(_service != null && _service.isListeningBluetooth())
			{
				Beacon bluetoothBeacon = _service.getClosestBluetoothBeacon();
				if(bluetoothBeacon != null)
				{
					com.zalveren.alert.mobile.sdk.entities.Beacon beacon = new com.zalveren.alert.mobile.sdk.entities.Beacon();	
					// The id is the three beacon identifiers joined by dots, and the name is the
					// Bluetooth address.
					beacon.setId(bluetoothBeacon.getId1().toString().trim() + "." + bluetoothBeacon.getId2().toString().trim() + "." + bluetoothBeacon.getId3().toString().trim());
					beacon.setName(bluetoothBeacon.getBluetoothAddress().trim());
					
					Calendar now = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));	
					now.setTimeInMillis(System.currentTimeMillis());
					beacon.setDate(now);

					beacon.setType(BeaconType.Bluetooth);
					// For Bluetooth, accuracy is the altbeacon distance estimate in meters rather
					// than a signal level.
					beacon.setAccuracy(bluetoothBeacon.getDistance());
					
					locationEntity.addBeacon(beacon);
				}
			}
		}
		catch(Exception ex)
		{
			Log.error(ex);	
		}

		return locationEntity;
	}

	/**
	 * Security Service Connection
	 */
	private class SecurityServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			Log.debug("->onServiceConnected(" + name + ")");
			// From here on the manager's methods reach the service; the binder is expected to be
			// an AlertSecurityServiceBinder.
			_service = ((AlertSecurityServiceBinder) binder).getService();
			Log.debug("<-onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Log.debug("->onServiceDisconnected(" + name + ")");
			Log.debug("<-onServiceDisconnected");
		}
	};
}
