package com.ralvenex.myco.location;

/**
 * Receives location lists from {@link LocationManager} requests and {@link LocationSubscriptionManager} updates.
 */
public interface LocationListener {

	/**
	 * @param locations the current locations of the device
	 */
	void onLocationsUpdate(LocationList locations);
}
