package com.ralvenex.myco.location;

import android.os.Bundle;

/**
 * Represents a Dect Base station. This class contains dect base station information. It is immutable.
 */
public class DectBaseStation extends BaseStationLocation {

	/**
	 * Constructor.
	 *
	 * @param pari PARI of Dect base station.
	 * @param lastSeen last seen.
	 * @param sequenceNumber SequenceNumber.
	 */
	DectBaseStation(String pari, long lastSeen, int sequenceNumber) {
		// The PARI is kept as the id in BaseStationLocation, and getId returns it.
		super(pari, lastSeen, sequenceNumber);
	}

	/**
	 * Instantiates a new dect base station.
	 *
	 * @param b the b
	 */
	DectBaseStation(Bundle b) {
		super(b);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The subclass label comes first, and super.toString appends the sequence number, last
		// seen and timestamp fields.
		return "DectBaseStation PARI=" + getId() + super.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.ralvenex.myco.location.Location#getType()
	 */
	@Override
	public int getType() {
		// LocationList uses this value, written to the bundle by Location.toBundle, to rebuild a
		// DectBaseStation.
		return LocationType.DECT_BASE_STATION;
	}
}
