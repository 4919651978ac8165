package com.ralvenex.myco.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for client applications to subscribe for normal (PeriodicBroadcast) location updates
 */
public final class LocationSubscriptionManager {
	/**
	 * Permission required to send broadcasts about the Location changes
	 */
	private static final String BROADCAST_LOCATION_UPDATED_PERMISSION =
			"com.ralvenex.myco.location.permission.SEND_BROADCAST_LOCATIONS";
	
	static final String ACCESS_LOCATIONS_PERMISSION = 
			"com.ralvenex.myco.location.permission.ACCESS_LOCATIONS";
	
	static final String ACTION_LOCATION_UPDATED_BROADCAST = 
			"com.ralvenex.myco.location.action.LOCATION_UPDATED_BROADCAST";
	
	/** Debug TAG. */
	private static final String TAG = "LocationSubscriptionManager";
	
	/** The application context for sending broadcast */
	private final Context mContext;
	
	/** The handler used for posting location updates. */
    private final Handler mHandler;
    
    private final List<LocationListener> mListeners = new ArrayList<LocationListener>();
    
    private final LocationUpdateReceiver mReceiver = new LocationUpdateReceiver();
	
	/**
	 * Constructor.
	 *
	 * @param context the context
	 */
	private LocationSubscriptionManager(Context context) {
		mContext = context;
		mHandler = new Handler(context.getMainLooper());
	}
	
	/**
	 * Constructor.
	 *
	 * @param context the context
	 * @param h the handler for posting events from location receiver. 
	 */
	private LocationSubscriptionManager(Context context, Handler h) {
		mContext = context;
		mHandler = h;
	}

	/**
	 * Creates a LocationSubscriptionManager instance for the given context.
	 *
	 * @param context the context
	 * @return the location subscription manager
	 */
	public static LocationSubscriptionManager createInstance(Context context) {
		// The application context keeps the receiver registration independent of the caller's
		// Activity lifetime.
		return new LocationSubscriptionManager(context.getApplicationContext());
	}
	/**
	 * Creates a LocationSubscriptionManager instance for the given context.
	 *
	 * @param context the context
	 * @param h the h where location broadcasts are posted to. 
	 * @return the location subscription manager
	 */
	public static LocationSubscriptionManager createInstance(Context context, Handler h) {
		return new LocationSubscriptionManager(context.getApplicationContext(), h);
	}
	
	/**
	 * Send location updated broadcast.
	 *
	 * @param locationList list of user locations. 
	 */
	void sendLocationUpdatedBroadcast(LocationList locationList) {
		Intent intent = new Intent(ACTION_LOCATION_UPDATED_BROADCAST);
		intent.putExtras(locationList.toBundle());
		
		// Only receivers holding ACCESS_LOCATIONS_PERMISSION get the list.
		mContext.sendBroadcast(intent, 
				ACCESS_LOCATIONS_PERMISSION);
	}
	
	/**
	 * Register(once) the Activity to get registry updates.
	 *
	 * @param l the location listener
	 */
	public void register(LocationListener l) {
		synchronized (mListeners) {
			// Emptiness is checked before the add, so the subscription starts only for the first
			// listener.
			boolean shouldStart = mListeners.isEmpty();
			
			// Adding the same listener twice is ignored, so one unregister call removes it.
			if (!mListeners.contains(l))
				mListeners.add(l); 
			
			if (shouldStart)
				startLocationSubscription();
		}
	}
	
	/**
	 * Unregister (once) the Activity from getting registry updates.
	 *
	 * @param l the location listener
	 */
	public void unregister(LocationListener l) {
		synchronized (mListeners) {
			mListeners.remove(l);
			// An unregister call on a list that is already empty also reaches
			// stopLocationSubscription.
			if (mListeners.isEmpty())
				stopLocationSubscription();
		}
	}
	
	private void startLocationSubscription() {
		IntentFilter filter = new IntentFilter(ACTION_LOCATION_UPDATED_BROADCAST);
		// Only broadcasters holding SEND_BROADCAST_LOCATIONS can deliver to this receiver, and
		// onReceive runs on mHandler's thread.
		mContext.registerReceiver(mReceiver, filter, BROADCAST_LOCATION_UPDATED_PERMISSION, mHandler);
		Intent request = GetLocationUpdatesRequest.createIntent(true, mContext.getPackageName());
		// The receiver is registered before the request is sent, so the first update can't arrive
		// unheard.
		mContext.sendBroadcast(request, LocationManager.BROADCAST_LOCATION_REQUEST_PERMISSION);
	}
	
	private void stopLocationSubscription() {
		// unregisterReceiver throws IllegalArgumentException when the receiver isn't registered,
		// for example after a second stop, and that exception is ignored here.
		try{
			Intent request = GetLocationUpdatesRequest.createIntent(false, mContext.getPackageName());
			mContext.sendBroadcast(request, LocationManager.BROADCAST_LOCATION_REQUEST_PERMISSION);
			mContext.unregisterReceiver(mReceiver);
		} catch (java.lang.IllegalArgumentException e) {}
	}
	
	void notifyListeners(LocationList value) {
		LocationListener[] values = null;
		// Listeners are copied under the lock and called outside it, so a callback may register or
		// unregister without deadlock or ConcurrentModificationException.
		synchronized (mListeners) {
			int count = mListeners.size();
			if (count>0)
			  values = mListeners.toArray(new LocationListener[count]);
		}
		if (values != null) {
			for (LocationListener l : values) {
				// Each listener gets its own try, so one throwing listener doesn't keep the others
				// from being called.
				try { 
					l.onLocationsUpdate(value);
				} catch (Exception e) {
					Log.e(TAG, "Unhandled exception in onLocation", e);
				}
			}
		}
	}
	
	private class LocationUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (ACTION_LOCATION_UPDATED_BROADCAST.equals(action)) {
				final Bundle extras = intent.getExtras();
				if (extras != null) {
					// The list is parsed and sent on in a posted Runnable, so listeners run after
					// onReceive returns, on mHandler's thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							LocationList locationUpdates = new LocationList(extras);
							notifyListeners(locationUpdates);
						}});
				}
			} 
		}
		
	}
}
