package com.ralvenex.myco.location;

import android.os.Bundle;

/**
 * Represents a Dect location beacon.
 * This class contains dect beacon information. It is immutable.
 */
public class DectLocation extends LocationBeacon {

	
	/**
	 * Constructor.
	 *
	 * @param locationId the location id
	 * @param lastSeen the last seen
	 * @param sequenceNumber the sequence number
	 */
	DectLocation(int locationId, long lastSeen, int sequenceNumber) {
		// The location id is held by LocationBeacon, and the special-location flag starts as
		// false.
		super(locationId, lastSeen, sequenceNumber);
	}

	/**
	 * Instantiates a new dect location.
	 *
	 * @param b the b
	 */
	DectLocation(Bundle b) {
		super(b);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The id is printed in decimal here, while IrLocation prints it in hexadecimal.
		return "DectLocation ID="+getLocationId() + super.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.ralvenex.myco.location.Location#getType()
	 */
	@Override
	public int getType() {
		// LocationList uses this value, written to the bundle, to rebuild a DectLocation.
		return LocationType.DECT_LOCATION;
	}

}
