package com.ralvenex.myco.location;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * The Class LocationManager.
 */
public final class LocationManager {

	/** Permission required to make location requests */
	static final String BROADCAST_LOCATION_REQUEST_PERMISSION =
			"com.ralvenex.myco.location.permission.BROADCAST_LOCATION_REQUEST";
	
	/**
	 * Instantiates a new location manager.
	 */
	private LocationManager() {}
	
	/**
	 * Gets the location.
	 *
	 * @param context the context
	 * @param listener the listener
	 */
	public static void getLocations(final Context context, 
			final LocationListener listener) {
		
		// The main looper's handler makes the listener run on the UI thread.
		Handler h = new Handler(context.getMainLooper());
		Intent intent = GetLocationsRequest.createIntent(listener, h);
		// Only receivers holding BROADCAST_LOCATION_REQUEST_PERMISSION get the request, and the
		// reply comes back through the ResultReceiver in the intent.
		context.sendBroadcast(intent, BROADCAST_LOCATION_REQUEST_PERMISSION);
	}
	
	/**
	 * Gets the locations.
	 *
	 * @param context the context
	 * @param listener the listener
	 * @param h the handler
	 */
	public static void getLocations(final Context context, 
			final LocationListener listener, final Handler h) {
		// The listener is called on the thread of the given handler.
		Intent intent = GetLocationsRequest.createIntent(listener, h);
		context.sendBroadcast(intent, BROADCAST_LOCATION_REQUEST_PERMISSION);
	}
}
