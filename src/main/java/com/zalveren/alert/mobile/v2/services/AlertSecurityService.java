/*
 * Runs a bound Android service that collects safety signals for the rest of the app: movement and
 * stillness, upright or fallen posture, the last known location, nearby Wi-Fi access points and
 * nearby Bluetooth beacons. On devices whose Build.MANUFACTURER matches the vendor string checked
 * throughout, movement and posture come from AscomViewModel status values and are relayed to
 * listeners by one-second Timer tasks. On other devices they come from SensorManager callbacks
 * analysed in analyseImmobility and analyseVerticality. _onStart registers the broadcast receivers
 * and beacon ranging setup, and runs from onCreate and again from each onStartCommand. _onStop,
 * called from onDestroy, undoes that setup and stops every running source.
 */
package com.zalveren.alert.mobile.v2.services;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.zalveren.alert.mobile.v2.AlertMobileApp;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.ascoms.AscomViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each detector has a start/stop/isListening trio whose running flag is read by the screen-off
 * receiver to decide what to restart. Results are exposed through getters or pushed to the
 * registered IAccelerometerListener and IOrientationListener objects.
 */
public class AlertSecurityService extends LifecycleService
		implements IAlertSecurityService, LocationListener, RangeNotifier
{
	private static final Logger Log = LogManager.getLogger(AlertSecurityService.class);

	/**
	 * Used both as the fused request interval and as the minimum time between LocationManager
	 * updates.
	 */
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 30000; // 30 secs
	/**
	 * The fused client may deliver updates as often as this, which is half the requested interval.
	 */
	public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 15000; // 15 secs

	/**
	 * mLocationRequest, mFusedLocationClient and mLocationCallback are built together by
	 * buildFusedLocationProvider; when they stay null, the LocationManager pair below may be used
	 * instead.
	 */
	private LocationRequest mLocationRequest;
	private FusedLocationProviderClient mFusedLocationClient;
	private LocationCallback mLocationCallback;
	/**
	 * Set only when Play Services is unavailable and checkLocationPermissions passed in onCreate.
	 */
	private LocationManager mLocationManager;
	private android.location.LocationListener mLocationListener;

	/**
	 * Holds the latest fix from either provider and stays null until the first update arrives.
	 */
	private Location _lastLocation;

	private SensorManager _sensorManager;

	/**
	 * Speed value above which a sample counts as movement; startListeningAccelerometer replaces it
	 * with the stored preference, defaulting to 20.
	 */
	private int _accelerationThreshold = 20;
	/**
	 * Copy-on-write lists let the sensor thread and the Timer threads iterate while listeners are
	 * added or removed.
	 */
	private final List<IAccelerometerListener> _accelerometerListeners = new CopyOnWriteArrayList<>();
	private boolean _accelerometerRunning;
	private final AccelerometerSensorEventListener _accelerometerSensorListener = new AccelerometerSensorEventListener();
	/**
	 * Shared by both sensor listeners, so the orientation path can reuse accelerometer values
	 * written by the immobility path and the reverse.
	 */
	float[] mGravity;
	/**
	 * Axis values from the last sample that passed the one-second gate, used to compute the change
	 * in analyseImmobility.
	 */
	private float last_x, last_y, last_z;
	private long _lastAccelerationUpdate = 0;
	/**
	 * Zero means no still period is being timed; otherwise it is when the current still period
	 * began.
	 */
	private long _lastNotMoveTime = 0;
	/**
	 * Null until isSupportAccelerometer first runs, after which the cached answer is returned.
	 */
	private Boolean _accelerometerSupported;

	/**
	 * Holds the tilt limit in degrees; startListeningOrientation stores 90 minus the preference,
	 * so a preference of 45 gives 45 and 60 gives 30.
	 */
	private int _angle = 45;
	private final List<IOrientationListener> _orientationListeners = new CopyOnWriteArrayList<>();
	private boolean _orientationRunning;
	private final OrientationSensorEventListener _orientationSensorListener = new OrientationSensorEventListener();
	float[] mGeomagnetic;
	private long _lastVerticalityUpdate = 0;
	private Boolean _orientationSupported;

	/**
	 * Identifiers are all null, so ranging in this region reports beacons regardless of their
	 * identifiers.
	 */
	private final Region _region = new Region("myRangingUniqueId", null, null, null);
	private BeaconManager _beaconManager;
	private boolean _bluetoothCheckRunning;
	/**
	 * Allocated by startListeningWifi and refilled in place by onScanResultsAvailable, so callers
	 * of getWifiBeaconList see later scans in the same list.
	 */
	private List<ScanResult> _scanResults = null;
	/**
	 * Allocated by startListeningBluetooth; didRangeBeaconsInRegion ignores results while it is
	 * still null.
	 */
	private List<Beacon> _beacons = null;

	private boolean _wifiCheckRunning;
	
	/**
	 * Handles screen on/off and Bluetooth adapter state changes registered in _onStart.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver()

	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			switch (action) {
				case Intent.ACTION_SCREEN_ON:
					Log.debug("Screen ON");
					break;
				case Intent.ACTION_SCREEN_OFF:
					// Each running detector below is stopped and then started again, which
					// re-reads its preferences and recreates its registration or Timer.
					Log.debug("Screen OFF");
					// Restart every running listener when the screen goes off
					if (_accelerometerRunning)
					{
						// stopListeningAccelerometer clears _accelerometerRunning, so the flag
						// afterwards reflects whether the restart succeeded.
						stopListeningAccelerometer();
						startListeningAccelerometer();
					}
					if (_orientationRunning)
					{
						stopListeningOrientation();
						startListeningOrientation();
					}
					if (_locationRunning)
					{
						stopListeningGps();
						startListeningGps();
					}
					if (_wifiCheckRunning)
					{
						stopListeningWifi();
						startListeningWifi();
					}
					if (_bluetoothCheckRunning)
					{
						stopListeningBluetooth();
						startListeningBluetooth();
					}
					break;
				case BluetoothAdapter.ACTION_STATE_CHANGED:
					Log.debug("Bluetooth state changed");
					// A missing extra yields BluetoothAdapter.ERROR, which falls through to the
					// default warning.
					int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					switch (bluetoothState)
					{
						default:
							Log.warn("Bluetooth state unknown");
							break;
						case BluetoothAdapter.STATE_OFF:
							Log.debug("Bluetooth state off");
							stopListeningBluetooth();
							break;
						case BluetoothAdapter.STATE_TURNING_ON:
							Log.debug("Bluetooth state turning on");
							break;
						case BluetoothAdapter.STATE_ON:
							Log.debug("Bluetooth state on");
							// Starts ranging when the adapter turns on even if Bluetooth listening
							// had not been requested before.
							startListeningBluetooth();
							break;
						case BluetoothAdapter.STATE_TURNING_OFF:
							Log.debug("Bluetooth state turning off");
							break;
					}
					break;
				default:
					Log.warn("Action unknown");
					break;
			}
		}
	};

	/**
	 * Registered for the sticky battery broadcast, so it also fires with each later battery status
	 * change.
	 */
	private final BroadcastReceiver mBatterChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			setBatteryWarningVisibility(intent);
		}
	};
	/**
	 * Charging or full clears both vendor alarm flags, so the polling timers then report onMove
	 * and onManUp until the view model reports a new status.
	 */
	private void setBatteryWarningVisibility(final Intent aIntent)
	{
		// -1 when the extra is absent, which matches neither charging state and leaves the flags
		// unchanged.
		int status = aIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		if( (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL)) {
			_ascomIsNotMove = false;
			_ascomIsManDown = false;
		}
	}
	/**
	 * These two flags are written by view-model observers and the battery receiver and read on
	 * Timer threads; volatile makes each write visible to those threads.
	 */
	private volatile boolean _ascomIsNotMove;
	private volatile boolean _ascomIsManDown;

	/**
	 * Registered only while Wi-Fi listening runs, by startListeningWifi, and removed by
	 * stopListeningWifi.
	 */
	private final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context c, Intent intent) {
			if (intent.getAction() != null && intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				// scan success
				AlertSecurityService.this.onScanResultsAvailable();
			}
		}
	};

	/**
	 * Obtained only on vendor devices in _onStart; the other branches never touch it.
	 */
	private AscomViewModel _ascomViewModel;
	private Timer _wifiTimer;
	private Timer _ascomMovementTimer;
	private Timer _ascomManDownTimer;
	/**
	 * Set by startListeningGps and cleared by stopListeningGps; the screen-off handler reads it.
	 */
	private boolean _locationRunning;

	/**
	 * Feeds raw accelerometer samples into analyseImmobility.
	 */
	private class AccelerometerSensorEventListener implements SensorEventListener
	{
		@Override
		public void onSensorChanged(final SensorEvent aSensorEvent)
		{
			// The null check on mGravity lets a non-accelerometer event reuse the last stored
			// gravity values.
			if(aSensorEvent != null) {
				if(aSensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					mGravity = aSensorEvent.values.clone();
				}
				if (mGravity != null)
				{
					analyseImmobility(mGravity);
				}
			}
		}

		@Override
		public void onAccuracyChanged(final Sensor aSensor, final int aAccuracy)
		{
		}
	}

	/**
	 * Combines accelerometer and magnetometer readings into azimuth, pitch and roll for
	 * analyseVerticality.
	 */
	private class OrientationSensorEventListener implements SensorEventListener
	{
		@Override
		public void onSensorChanged(final SensorEvent aSensorEvent)
		{
			if(aSensorEvent != null)
			{
				if(aSensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				{
					mGravity = aSensorEvent.values.clone();
				}
				if(aSensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				{
					mGeomagnetic = aSensorEvent.values.clone();
				}

				// Nothing is computed until both sensors have delivered at least one sample.
				if ((mGravity != null) && (mGeomagnetic != null))
				{
					float R[] = new float[9];
					float I[] = new float[9];
					// getRotationMatrix returns false when the inputs cannot give a rotation, for
					// example when the device is in free fall, and that sample is skipped.
					boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
					if (success)
					{
						float orientationAngles[] = new float[3];
						// Fills azimuth, pitch and roll in radians, in that order, which
						// analyseVerticality converts to degrees.
						SensorManager.getOrientation(R, orientationAngles);
						analyseVerticality(orientationAngles);
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(final Sensor aSensor, final int aAccuracy)
		{
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The binder is created before any bind request can reach onBind.
		_binder = new AlertSecurityServiceBinder(this);
		// Fused location needs Play Services; otherwise the platform LocationManager is used only
		// if every permission checked by checkLocationPermissions is granted. With neither,
		// isSupportGps returns false.
		if (checkPlayServices(this))
			buildFusedLocationProvider();
		else if (checkLocationPermissions(this))
			buildLocationMgr();

		_onStart();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		super.onBind(intent);
		return _binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		// Call the superclass method to ensure the service is initialized
		// and the ongoing process is satisfied.
		super.onStartCommand(intent, flags, startId);

		// Each start command re-runs the setup in _onStart, which also runs once from onCreate.
		_onStart();
		// START_NOT_STICKY: the service is not recreated after being killed
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops all sources and unregisters receivers before the lifecycle owner is destroyed,
		// which also removes the LiveData observers bound to it.
		_onStop();
		super.onDestroy();
	}

	/**
	 * The vendor branch forces the disable-on-charge preference on and observes AscomViewModel
	 * status; the other branch only fetches SensorManager, which the accelerometer and orientation
	 * code need.
	 */
	public void _onStart() {
		Log.debug("_onStart");
		// Get an instance of the SensorManager
		if(Build.MANUFACTURER.equalsIgnoreCase("ASCOM")) {
			// Set necessary preference for scenario active when charging
			SharedPreferences aSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			if (aSharedPreferences != null) {
				SharedPreferences.Editor editor = aSharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean(getResources().getString(R.string.pref_secu_disable_on_charge), true);
					editor.apply();
				}
			}

			// The view model is scoped to the application's store, so the service shares the same
			// AscomViewModel instance as other application-scoped users.
			AlertMobileApp application = (AlertMobileApp)getApplication();
			ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application);

			_ascomViewModel = new ViewModelProvider(application, factory).get(AscomViewModel.class);
			// Observers are tied to this service's lifecycle, so they are removed automatically
			// when the service is destroyed.
			_ascomViewModel.getManDownStatus().observe(this, this::onManDownStatusChanged);
			_ascomViewModel.getNoMovementStatus().observe(this, this::onNoMovementStatusChanged);
		} else {
			// Left null on vendor devices, which makes isSupportAccelerometer and
			// isSupportOrientation depend only on the manufacturer check there.
			_sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		}

		// Init Bluetooth scanner
		try
		{
			// Add iBeacon Parser for iOS devices
			_beaconManager = BeaconManager.getInstanceForApplication(this);
			// Registers an extra parser layout alongside the parsers BeaconManager already has, so
			// those beacon frames are decoded too.
			BeaconParser _iBeaconParser = new BeaconParser();
			_iBeaconParser.setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
			_beaconManager.getBeaconParsers().add(_iBeaconParser);

			// Pause between scan cycles is 1000 ms in background mode and 5000 ms in foreground
			// mode.
			_beaconManager.setBackgroundBetweenScanPeriod(1000);
			_beaconManager.setForegroundBetweenScanPeriod(5000);
			// This service receives didRangeBeaconsInRegion callbacks for as long as ranging runs.
			_beaconManager.addRangeNotifier(this);
		}
		catch (Exception e)
		{
			Log.error(e);
		}

		// Register broadcast receiver
		IntentFilter aIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		aIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		aIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		
		// From API 31 the not-exported flag is passed, so only broadcasts the system may deliver
		// to a non-exported receiver arrive.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			registerReceiver(mReceiver, aIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(mReceiver, aIntentFilter);
		}
		// ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the current battery
		// intent, which is applied at once below.
		Intent iBattery = null;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			iBattery = registerReceiver(mBatterChangedReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			iBattery = registerReceiver(mBatterChangedReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
		setBatteryWarningVisibility(iBattery);
	}
	/**
	 * Undoes _onStart and stops every detector, cancelling both vendor polling timers.
	 */
	public void _onStop() {
		Log.debug("_onStop");

		// Unregister broadcast receiver
		unregisterReceiver(mBatterChangedReceiver);
		unregisterReceiver(mReceiver);
		
		// unregisterListener detaches each listener from all the sensors it was registered for;
		// nulling the manager afterwards makes the non-vendor start methods do nothing until
		// _onStart runs again.
		if (_sensorManager != null) {
			// Stop Accelerometer
			_sensorManager.unregisterListener(_accelerometerSensorListener);
			// Stop Orientation
			_sensorManager.unregisterListener(_orientationSensorListener);
			_sensorManager = null;
		}
		// Stop notifier for Bluetooth scan
		_beaconManager.removeRangeNotifier(this);
		// Stop notifier for GPS location
		stopListeningGps();
		// Stop Wifi receiver
		stopListeningWifi();
		// Stop Bluetooth scan
		stopListeningBluetooth();
		// Stop ASCOM polling timers
		if (_ascomMovementTimer != null)
		{
			_ascomMovementTimer.cancel();
			_ascomMovementTimer = null;
		}
		if (_ascomManDownTimer != null)
		{
			_ascomManDownTimer.cancel();
			_ascomManDownTimer = null;
		}
	}

	/* Check the device to make sure it has the Google Play Services APK. If
	  it doesn't, show an error notification and a toast. */
	private boolean checkPlayServices(Context aContext) {
		Log.info("->checkPlayServices("+aContext+")");
		boolean res = true;
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		// Any result other than SUCCESS makes this return false, after a notification and toast
		// for user-fixable errors or a toast alone otherwise.
		int result = googleAPI.isGooglePlayServicesAvailable(aContext);
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				String _String = GoogleApiAvailability.getInstance().getErrorString(result);
				Log.error(_String);
				googleAPI.showErrorNotification(aContext, result);
				Toast.makeText(aContext, _String,
						Toast.LENGTH_LONG).show();
			} else {
				Log.warn("This device is not supported.");
				Toast.makeText(aContext, "This device is not supported.",
						Toast.LENGTH_LONG).show();
			}
			res = false;
		}
		Log.info("<-checkPlayServices return "+res);
		return res;
	}

	/**
	 * Returns true only when every permission checked here is granted; on API 29 and later that
	 * includes background location, and on API 31 and later the two Bluetooth permissions.
	 */
	private boolean checkLocationPermissions(Context aContext)
	{
		Log.info("->checkLocationPermissions("+aContext+")");
		List<String> missingPermissions = new ArrayList<>();
		if (ContextCompat.checkSelfPermission(aContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(aContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			missingPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		// ACCESS_BACKGROUND_LOCATION is checked from API 29,
		// the Bluetooth runtime permissions from API 31.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// For example, on API 30 a missing background location grant alone makes the result
			// false, so onCreate builds no location source.
			if (ContextCompat.checkSelfPermission(aContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
				missingPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				if (ContextCompat.checkSelfPermission(aContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
				{
					missingPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
				}
				if (ContextCompat.checkSelfPermission(aContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
				{
					missingPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
				}
			}
		}
		boolean res = missingPermissions.size() == 0;
		Log.info("<-checkLocationPermissions return "+res);
		return res;
	}

	/**
	 * Creates the fused location client with its location request and callback
	 * */
	private synchronized void buildFusedLocationProvider() {
		// Builds the request and callback only; updates begin in startLocationUpdates.
		Log.debug("->buildFusedLocationProvider()");
		// High accuracy at a 30 s interval, a 15 s minimum interval, and a max update delay of 0
		// so fixes are not batched.
		mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_IN_MILLISECONDS)
            .setWaitForAccurateLocation(false)
            .setMinUpdateIntervalMillis(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
            .setMaxUpdateDelayMillis(0)
            .build();
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		mLocationCallback = new LocationCallback()
		{
			@Override
			public void onLocationResult(LocationResult locationResult)
			{
				super.onLocationResult(locationResult);
				// Objects.requireNonNull throws a NullPointerException if a result carries no last
				// location.
				AlertSecurityService.this.onLocationChanged(Objects.requireNonNull(locationResult.getLastLocation()));
			}
		};
		Log.debug("<-buildFusedLocationProvider");
	}

	/**
	 * Builds the platform manager and a listener that forwards fixes to onLocationChanged and only
	 * logs provider events.
	 */
	private synchronized void buildLocationMgr() {
		Log.debug("->buildLocationMgr()");
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new android.location.LocationListener()
		{
			@Override
			public void onLocationChanged(@NonNull Location location)
			{
				AlertSecurityService.this.onLocationChanged(location);
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
				Log.trace("onStatusChanged(" + provider + ", " + status + ")");
			}

			@Override
			public void onProviderEnabled(@NonNull String provider)
			{
				Log.trace("onProviderEnabled(" + provider + ")");
			}

			@Override
			public void onProviderDisabled(@NonNull String provider)
			{
				Log.trace("onProviderDisabled(" + provider + ")");
			}
		};
		Log.debug("<-buildLocationMgr");
	}

	private void startLocationUpdates()
	{
		// Fused updates take priority; the LocationManager path is used only when the fused pair
		// was never built.
		Log.debug("->startLocationUpdates()");
		// Without fine location permission neither provider is asked for updates.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			Log.warn("ACCESS_FINE_LOCATION PERMISSION_DENIED");
			return;
		}
		if ((mFusedLocationClient != null) && (mLocationCallback != null))
		{
			// Callbacks run on the main looper, so _lastLocation is written on the main thread.
			mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
		}
		else if ((mLocationManager != null) && (mLocationListener != null))
		{
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(true);
			criteria.setBearingRequired(true);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(1);
			// getBestProvider with enabledOnly true picks only among providers that are currently
			// enabled.
			String provider = mLocationManager.getBestProvider(criteria, true);
			// Updates are requested at most every 30 s and only after a move of at least 3 metres.
			mLocationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_IN_MILLISECONDS, 3, mLocationListener);
		}
		else
		{
			Log.warn("Impossible to start location update");
		}
		Log.debug("<-startLocationUpdates");
	}

	private void stopLocationUpdates()
	{
		// Removes updates from whichever provider startLocationUpdates would have used.
		Log.debug("->stopLocationUpdates()");
		if ((mFusedLocationClient != null) && (mLocationCallback != null))
		{
			mFusedLocationClient.removeLocationUpdates(mLocationCallback);
		}
		else if ((mLocationManager != null) && (mLocationListener != null))
		{
			mLocationManager.removeUpdates(mLocationListener);
		}
		else
		{
			Log.warn("Impossible to stop location update");
		}
		Log.debug("<-stopLocationUpdates");
	}

	/**
	 * Movement is judged once per second from the change in the sum of the three axes; a change
	 * faster than _accelerationThreshold fires onMove, otherwise onNotMove fires once stillness
	 * has lasted more than a second. Every sample also goes to onAccelerationChanged.
	 */
	private void analyseImmobility(final float[] aGravity)
	{
		if (aGravity != null && aGravity.length >= 2)
		{
			float x = aGravity[0];
			float y = aGravity[1];
			float z = aGravity[2];

			// Wall-clock time drives both the one-second gate and the stillness timer.
			long curTime = System.currentTimeMillis();
			long gabOfTime = (curTime - _lastAccelerationUpdate);
			// Samples within a second of the last evaluated one skip the movement test but still
			// reach onAccelerationChanged below.
			if (gabOfTime > 1000)
			{
				_lastAccelerationUpdate = curTime;
				// Example: the axis sum changes by 3.0 over 1200 ms, giving 3.0 / 1200 * 10000 =
				// 25, above the default 20, so listeners get onMove; a change of 0.5 gives about
				// 4.2, which counts as still.
				float speed = Math.abs(x + y + z - last_x - last_y - last_z) / gabOfTime * 10000;

				// Notify all listeners
				if (speed > _accelerationThreshold)
				{
					for (IAccelerometerListener _listener : _accelerometerListeners)
					{
						_listener.onMove();
					}
					// Immobility is cancelled that's why we reset _lastNotMove
					_lastNotMoveTime = 0;
				}
				else
				{
					// The first still sample only starts the timer; because evaluations are over a
					// second apart, the next consecutive still sample is the first that fires
					// onNotMove.
					if (_lastNotMoveTime == 0)
					{
						_lastNotMoveTime = curTime;
					}
					if ((curTime - _lastNotMoveTime) > 1000)
					{
						for (IAccelerometerListener _listener : _accelerometerListeners)
						{
							_listener.onNotMove();
						}
					}
				}
				// Updated only on evaluated samples, so the next change is measured across the
				// full gap.
				last_x = x;
				last_y = y;
				last_z = z;
			}

			// Listeners get raw values on every event, not just gated ones.
			for (IAccelerometerListener _listener : _accelerometerListeners)
			{
				_listener.onAccelerationChanged(x, y, z);
			}

		}
	}

	/**
	 * Converts the rotation to degrees and, at most once a second, calls onManUp when pitch lies
	 * in either band between _angle and 180 - _angle degrees from level; every other case,
	 * whatever the roll, calls onManDown.
	 */
	private void analyseVerticality(final float[] aRotation)
	{
		if (aRotation != null && aRotation.length >= 2)
		{
			float a = (float) Math.toDegrees(aRotation[0]);
			float p = (float) Math.toDegrees(aRotation[1]);
			float r = (float) Math.toDegrees(aRotation[2]);

			long curTime = System.currentTimeMillis();
			long gabOfTime = (curTime - _lastVerticalityUpdate);
			if (gabOfTime > 1000)
			{
				_lastVerticalityUpdate = curTime;
				// With _angle 30, a pitch of -50 lies between -150 and -30, so listeners get
				// onManUp.
				if (p < -_angle && p > -(180 - _angle))
				{
					for (IOrientationListener _listener : _orientationListeners)
					{
						_listener.onManUp();
					}
				}
				else if (p > _angle && p < 180 - _angle)
				{
					for (IOrientationListener _listener : _orientationListeners)
					{
						_listener.onManUp();
					}
				}
				else if (r > _angle)
				{
					for (IOrientationListener _listener : _orientationListeners)
					{
						_listener.onManDown();
					}
				}
				else if (r < -_angle)
				{
					for (IOrientationListener _listener : _orientationListeners)
					{
						_listener.onManDown();
					}
				}
				else
				{
					for (IOrientationListener _listener : _orientationListeners)
					{
						_listener.onManDown();
					}
				}
			}

			// Every orientation sample is forwarded in degrees, regardless of the gate.
			for (IOrientationListener _listener : _orientationListeners)
			{
				_listener.onOrientationChanged(a, p, r);
			}
		}
	}

	// Listener registration
	//======================================================================================
	@Override
	public void addAccelerometerListener(IAccelerometerListener aListener)
	{
		// Duplicates are not filtered, so adding a listener twice delivers each event twice.
		_accelerometerListeners.add(aListener);
	}

	@Override
	public void addOrientationListener(IOrientationListener aListener)
	{
		_orientationListeners.add(aListener);
	}

	@Override
	public void removeAccelerometerListener(IAccelerometerListener aListener)
	{
		_accelerometerListeners.remove(aListener);
	}

	@Override
	public void removeOrientationListener(IOrientationListener aListener)
	{
		_orientationListeners.remove(aListener);
	}

	// Handle Accelerometer Sensor => Accelerometer
	//======================================================================================
	@Override
	public boolean isSupportAccelerometer()
	{
		// The answer is cached on the first call, so a later change to _sensorManager, such as
		// _onStop nulling it, does not alter it.
		if (_accelerometerSupported == null)
		{
			// Vendor devices report support without checking any sensor, since detection comes
			// from AscomViewModel.
			if(Build.MANUFACTURER.equalsIgnoreCase("ASCOM")) {
				_accelerometerSupported = true;
			} else {
				if (_sensorManager != null)
				{
					_accelerometerSupported = (_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
				}
				else
				{
					_accelerometerSupported = false;
				}
			}
		}
		return _accelerometerSupported;
	}

	@Override
	public boolean isListeningAccelerometer()
	{
		return _accelerometerRunning;
	}

	@Override
	public boolean startListeningAccelerometer()
	{
		Log.debug("->startListeningAccelerometer()");
		try
		{
			// The vendor path depends on _ascomViewModel, which _onStart sets only on these
			// devices.
			if (Build.MANUFACTURER.equalsIgnoreCase("ASCOM"))
			{
				// setNoMovementEnabled returning false means polling is not started and the user
				// sees a toast naming this package.
				_accelerometerRunning = _ascomViewModel.setNoMovementEnabled(true);
				if (_accelerometerRunning)
				{
					_ascomMovementTimer = new Timer();
					// Every second after a one-second delay, each listener gets onNotMove or
					// onMove from _ascomIsNotMove, called on the Timer's own thread.
					_ascomMovementTimer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							// Notify all listeners
							for (IAccelerometerListener _listener : _accelerometerListeners)
							{
								if (_ascomIsNotMove) {
									_listener.onNotMove();
								}
								else
								{
									_listener.onMove();
								}
							}
						}
					}, 1000, 1000);
				} else {
					Toast.makeText(this, String.format(this.getResources().getString(R.string.ascom_no_movement_not_configured_for_alertmobile), this.getPackageName()), Toast.LENGTH_LONG).show();
				}
			}
			else if (_sensorManager != null)
			{
				SharedPreferences aSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				if (aSharedPreferences != null)
				{
					// The threshold preference is re-read on each start, so changed settings apply
					// after a restart.
					_accelerationThreshold = aSharedPreferences.getInt(getApplicationContext().getResources().getString(R.string.pref_secu_immo_sensibility), 20);
				}

				Sensor accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				// registerListener's result becomes the running flag, so a missing accelerometer
				// leaves listening off.
				_accelerometerRunning = _sensorManager.registerListener(_accelerometerSensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		catch (Exception e)
		{
			Log.error(e);
		}
		Log.debug("<-startListeningAccelerometer return " + _accelerometerRunning);
		return _accelerometerRunning;
	}

	@Override
	public void stopListeningAccelerometer()
	{
		Log.debug("->stopListeningAccelerometer()");
		try
		{
			if (Build.MANUFACTURER.equalsIgnoreCase("ASCOM"))
			{
				if (_ascomMovementTimer != null)
				{
					_ascomMovementTimer.cancel();
					_ascomMovementTimer = null;
				}
				// The view model is told to disable detection even when no timer was running.
				_ascomViewModel.setNoMovementEnabled(false);
			}
			else if ((_sensorManager != null) && _accelerometerRunning)
			{
				// Unregistering is skipped when nothing was registered.
				_sensorManager.unregisterListener(_accelerometerSensorListener);
			}
		}
		catch (Exception e)
		{
			Log.error(e);
		}
		// Cleared even if stopping threw, so a later start is not blocked by a stale flag.
		_accelerometerRunning = false;
		Log.debug("<-stopListeningAccelerometer");
	}

	// Handle Orientation Sensor => Orientation
	//======================================================================================
	@Override
	public boolean isSupportOrientation()
	{
		// Cached like isSupportAccelerometer; on other devices only the magnetometer's presence is
		// checked.
		if (_orientationSupported == null)
		{
			// ASCOM devices provide man down detection themselves
			if(Build.MANUFACTURER.equalsIgnoreCase("ASCOM")) {
				_orientationSupported = true;
			}
			else if (_sensorManager != null)
			{
				_orientationSupported = _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
			}
			else
			{
				_orientationSupported = false;
			}
		}
		return _orientationSupported;
	}

	@Override
	public boolean isListeningOrientation()
	{
		return _orientationRunning;
	}

	@Override
	public boolean startListeningOrientation()
	{
		Log.debug("->startListeningOrientation()");
		try
		{
			if (Build.MANUFACTURER.equalsIgnoreCase("ASCOM"))
			{
				// Same pattern as the movement path: the view model's answer decides whether the
				// polling timer starts.
				_orientationRunning = _ascomViewModel.setManDownEnabled(true);
				if (_orientationRunning)
				{
					_ascomManDownTimer = new Timer();
					// Each second every listener gets onManDown or onManUp from _ascomIsManDown,
					// on the Timer thread.
					_ascomManDownTimer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							// Notify all listeners
							for (IOrientationListener _listener : _orientationListeners)
							{
								if (_ascomIsManDown) {
									_listener.onManDown();
								}
								else
								{
									_listener.onManUp();
								}
							}
						}
					}, 1000, 1000);
				} else {
					Toast.makeText(this, String.format(this.getResources().getString(R.string.ascom_man_down_not_configured_for_alertmobile), this.getPackageName()), Toast.LENGTH_LONG).show();
				}
			}
			else if (_sensorManager != null)
			{
				SharedPreferences aSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				if (aSharedPreferences != null)
				{
					// The preference defaults to 45, and the next line turns it into the tilt
					// limit used by analyseVerticality.
					_angle = aSharedPreferences.getInt(getApplicationContext().getResources().getString(R.string.pref_secu_vert_angle), 45);
				}

				_angle = 90 - _angle;

				Sensor accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				// The same listener is registered for both sensors because it needs both readings
				// to compute a rotation.
				_sensorManager.registerListener(_orientationSensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

				Sensor magnetometer = _sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				// Only the magnetometer registration result decides the running flag.
				_orientationRunning = _sensorManager.registerListener(_orientationSensorListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		catch (Exception e)
		{
			Log.error(e);
		}
		Log.debug("<-startListeningOrientation return " + _orientationRunning);
		return _orientationRunning;
	}

	@Override
	public void stopListeningOrientation()
	{
		Log.debug("->stopListeningOrientation()");
		try
		{
			if (Build.MANUFACTURER.equalsIgnoreCase("ASCOM"))
			{
				if (_ascomManDownTimer != null)
				{
					_ascomManDownTimer.cancel();
					_ascomManDownTimer = null;
				}
				_ascomViewModel.setManDownEnabled(false);
			}
			else if ((_sensorManager != null) && _orientationRunning)
			{
				_sensorManager.unregisterListener(_orientationSensorListener);
			}
		}
		catch (Exception e)
		{
			Log.error(e);
		}
		// Cleared whether or not stopping succeeded.
		_orientationRunning = false;
		Log.debug("<-stopListeningOrientation");
	}

	@Override
	public boolean isSupportGps()
	{
		// True when onCreate built either location source.
		return (mFusedLocationClient != null || mLocationManager != null);
	}

	@Override
	public boolean isListeningGps()
	{
		return _locationRunning;
	}

	@Override
	public void startListeningGps()
	{
		Log.debug("->startListeningGps()");
		try
		{
			if ((mFusedLocationClient != null) || (mLocationManager != null))
			{
				// The running flag is set after the request returns, even on the path where
				// startLocationUpdates logged a missing permission and returned.
				startLocationUpdates();
				_locationRunning = true;
			}
			else
			{
				Log.warn("Impossible to start listening GPS location");
			}
		}
		catch (Exception e)
		{
			Log.error(e);
		}
		Log.debug("<-startListeningGps");
	}

	@Override
	public void stopListeningGps()
	{
		Log.debug("->stopListeningGps()");
		if ((mFusedLocationClient != null) || (mLocationManager != null))
		{
			stopLocationUpdates();
		}
		else
		{
			Log.warn("Impossible to stop listening GPS location");
		}
		// Cleared even when no provider exists, keeping the flag consistent with
		// stopLocationUpdates.
		_locationRunning = false;
		Log.debug("<-stopListeningGps");
	}

	@Override
	public Location getGpsLocation()
	{
		// Null until a fix has arrived; the value is not cleared when GPS listening stops.
		return _lastLocation;
	}

	@Override
	public boolean isListeningWifi()
	{
		return _wifiCheckRunning;
	}

	@Override
	public void startListeningWifi()
	{
		// Registers for scan results and asks WifiManager for a scan; results land in _scanResults
		// through wifiScanReceiver.
		try
		{
			// Allocated once and reused, so references handed out by getWifiBeaconList stay valid
			// across restarts.
			if (_scanResults == null)
			{
				_scanResults = new ArrayList<>();
			}

			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				registerReceiver(wifiScanReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				registerReceiver(wifiScanReceiver, filter);
			}
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// A scan is requested only with fine location permission; without it the receiver
			// stays registered but no scan is asked for here.
			if ((wifiManager != null) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
			{
				// Scanning WIFI
				wifiManager.startScan();
				// startScan returns false when the system does not start a scan, which is only
				// logged.
				if (!wifiManager.startScan())
				{
					Log.warn("Impossible to scan WIFI");
				}
			}
		}
		catch (Exception e)
		{
			Log.error(e);
		}
		finally
		{
			// Set in finally, so the flag is true even if registration or scanning threw.
			_wifiCheckRunning = true;
		}
	}
	
	/***
	 * Handles a change in the access point scan information. This is an
	 * indication that new scan results are available. You can obtain them
	 * by calling getScanResults() on the WifiManager.
	 */
	private void onScanResultsAvailable()
	{
		// Handle scan results
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if ((wifiManager != null) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
		{
			// The list is cleared and refilled in place rather than replaced, so holders of the
			// list see the new results.
			_scanResults.clear();
			_scanResults.addAll(wifiManager.getScanResults());
			Log.warn("Wifi found");
		}
	}
	
	@Override
	public void stopListeningWifi()
	{
		try
		{
			// Cancels _wifiTimer when one is set, before results are cleared.
			if (_wifiTimer != null)
			{
				_wifiTimer.cancel();
				_wifiTimer = null;
			}
			if ((_scanResults != null) && (_scanResults.size() > 0))
			{
				_scanResults.clear();
			}
			// unregisterReceiver is called only when the flag says the receiver was registered.
			if (_wifiCheckRunning)
			{
				unregisterReceiver(wifiScanReceiver);
			}
		}
		catch (Exception e)
		{
			Log.error(e);
		}
		finally
		{
			// Cleared in finally so the flag is reset even if unregistering threw.
			_wifiCheckRunning = false;
		}
	}

	@Override
	public List<ScanResult> getWifiBeaconList()
	{
		// Returns the live list; it is null before the first startListeningWifi and is refilled by
		// later scans.
		return _scanResults;
	}

	@Override
	public ScanResult getClosestWifiBeacon()
	{
		// The strongest signal wins: levels of -45 and -70 dBm pick -45; on a tie the earlier
		// entry is kept. Returns null when there are no results.
		ScanResult closestBeacon = null;
		if ((_scanResults != null) && (_scanResults.size() > 0))
		{
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null)
			{
				for (ScanResult beacon : _scanResults)
				{
					// Check if the current beacon is closer (stronger signal) than the currently stored closest beacon
					if ((closestBeacon == null) || (beacon.level > closestBeacon.level))
					{
						// Update the closest beacon to the current beacon
						closestBeacon = beacon;
					}
				}
			}
		}
		return closestBeacon;
	}

	@Override
	public ScanResult getConnectedWifiBeacon()
	{
		// Returns the scan result whose SSID matches the current connection, or null when there
		// are no results, Wi-Fi is off or nothing matches.
		if((_scanResults != null) && (_scanResults.size() > 0))
		{
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (( wifiManager != null) && wifiManager.isWifiEnabled() && (wifiManager.getConnectionInfo() != null))
			{
				// getSSID may wrap the name in double quotes, which the next two steps strip:
				// "Office" with quotes becomes Office.
				String ssid = wifiManager.getConnectionInfo().getSSID();
				// The length checks keep a lone quote character from being emptied or passed to
				// substring with an invalid range.
				if(ssid.startsWith("\"") && ssid.length() > 1)
				{
					ssid = ssid.substring(1); // Remove first char
				}
				if(ssid.endsWith("\"") && ssid.length() > 1 )
				{
					ssid = ssid.substring(0, ssid.length()-1); // Remove last char
				}
				for (ScanResult beacon : _scanResults)
				{
					// Case-insensitive, and the first matching entry is returned even if several
					// access points share the SSID.
					if (beacon.SSID.equalsIgnoreCase(ssid))
					{
						return beacon;
					}
				}
			}
		}
		return null;
	}

	@Override
	public boolean isListeningBluetooth()
	{
		return _bluetoothCheckRunning;
	}

	/**
	 * This binder makes it possible for local components to bind to
	 * the service and communicate with it. It is returned in
	 * @link {#onBind(Intent) onBind()}
	 */
	private AlertSecurityServiceBinder _binder;
	
	@Override
	public void startListeningBluetooth()
	{
		try
		{
			// The list is allocated before ranging starts so didRangeBeaconsInRegion has somewhere
			// to store results.
			if (_beacons == null)
			{
				_beacons = new ArrayList<>();
			}
			// Ranging is started only on the first call while not running; later calls just re-set
			// the flag.
			if (!_bluetoothCheckRunning)
			{
				_beaconManager.startRangingBeacons(_region);
			}
		}
		catch (Exception e)
		{
			Log.error(e);
		}
		finally
		{
			// Set in finally, so a failed startRangingBeacons still leaves the flag true.
			_bluetoothCheckRunning = true;
		}
	}

	@Override
	public void stopListeningBluetooth()
	{
		try
		{
			// Ranging is stopped only if it was marked running, then the stored beacons are
			// dropped.
			if (_bluetoothCheckRunning)
			{
				_beaconManager.stopRangingBeacons(_region);
			}
			if ((_beacons != null) && (_beacons.size() > 0))
			{
				_beacons.clear();
			}
		}
		catch (Exception e)
		{
			Log.error(e);
		}
		finally
		{
			// Cleared in finally so a later start always attempts ranging again.
			_bluetoothCheckRunning = false;
		}
	}

	@Override
	public List<Beacon> getBluetoothBeaconList()
	{
		// Returns the live list that each ranging callback replaces in place; null before the
		// first startListeningBluetooth.
		return _beacons;
	}

	@Override
	public Beacon getClosestBluetoothBeacon()
	{
		// The smallest getDistance estimate wins: beacons at 2.5 and 7.0 pick 2.5; on a tie the
		// earlier entry is kept. Returns null when the list is null or empty.
		Beacon closestBeacon = null;
		if ((_beacons != null) && (_beacons.size() > 0))
		{
			for (Beacon beacon : _beacons)
			{
				// Check if the current beacon is closer than the currently stored closest beacon
				if ((closestBeacon == null) || (beacon.getDistance() < closestBeacon.getDistance()))
				{
					// Update the closest beacon to the current beacon
					closestBeacon = beacon;
				}
			}
		}
		return closestBeacon;
	}

	/**
	 * Interface for onLocationChanged
	 */
	//======================================================================================
	/**
	 * Calls when there is new location from GPS
	 * Implementation of @Link LocationListener .onLocationChanged()
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		// Both the fused callback and the platform listener end here; only the newest fix is kept.
		Log.trace("->onLocationChanged("+ location+")");
		_lastLocation = location;
		Log.trace("<-onLocationChanged");
	}
	/**
	 * BLE Beacon Ranging
	 */
	//======================================================================================
	@Override
	public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region)
	{
		// Each ranging cycle replaces the whole list, keeping only beacons with an estimated
		// distance below 100 and skipping any that equal one already added.
		if(_beacons != null) {
			_beacons.clear();
			for (Beacon beacon : beacons) {
				if (!_beacons.contains(beacon) && beacon.getDistance() < 100) {
					_beacons.add(beacon);
				}
			}
		}
	}
	/**
	 * Only status 2 marks the wearer as not moving; 0, 1, 3 and any other value clear the flag
	 * that the movement timer reads.
	 */
	private void onNoMovementStatusChanged(int status)
	{
		Log.debug("onNoMovementStatusChanged aStatus=" + status);
		switch (status)
		{
			case 0:
				_ascomIsNotMove = false;
				break;
			case 1:
				_ascomIsNotMove = false;
				break;
			case 2:
				_ascomIsNotMove = true;
				break;
			case 3:
				_ascomIsNotMove = false;
				break;
			default:
				_ascomIsNotMove = false;
				break;
		}
	}

	/**
	 * Only status 2 marks man down; every other value clears the flag that the man-down timer
	 * reads each second.
	 */
	private void onManDownStatusChanged(int status)
	{
		Log.debug("onManDownStatusChanged aStatus=" + status);
		switch (status)
		{
			case 0:
				_ascomIsManDown = false;
				break;
			case 1:
				_ascomIsManDown = false;
				break;
			case 2:
				_ascomIsManDown = true;
				break;
			case 3:
				_ascomIsManDown = false;
				break;
			default:
				_ascomIsManDown = false;
				break;
		}
	}
}
