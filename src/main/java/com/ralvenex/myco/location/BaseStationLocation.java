package com.ralvenex.myco.location;

import android.os.Bundle;

/**
 * This class contains common information (id, last seen timestamp) from Wifi Access point, Dect Base station 
 */
public abstract class BaseStationLocation extends Location {

	/** The id of wifi access point or dect base station. */
	private String mId;
	
	/** The Constant EXTRA_ID. */
	private static final String EXTRA_ID = 
			"com.ralvenex.myco.location.extra.ID";

	/**
	 * Constructor.
	 *
	 * @param id the BSSID of the wifi access point or the PARI of the dect base station.
	 * @param lastSeen the last seen
	 * @param sequenceNumber the sequence number
	 */
	protected BaseStationLocation(String id, long lastSeen, int sequenceNumber) {
		// The id is stored as given, so a null here stays null; only WifiAccessPoint replaces a
		// null BSSID before passing it up.
		super(lastSeen, sequenceNumber);
		mId = id;
	}

	/**
	 * Instantiates a new base station location.
	 *
	 * @param b the b
	 */
	protected BaseStationLocation(Bundle b) {
		super(b);
		// The id extra is read after the Location fields, and the result is null when the bundle
		// lacks the extra.
		mId = b.getString(EXTRA_ID);
	}

	/**
	 * Gets the id.
	 *
	 * @return the id of wifi access point or dect base station.
	 */
	public String getId() {
		return mId;
	}
	
	/* (non-Javadoc)
	 * @see com.ralvenex.myco.location.Location#toBundle()
	 */
	@Override
	Bundle toBundle() {
		Bundle b = super.toBundle();
		// Adds the id to the bundle built by Location, so the type, times and sequence number
		// travel with it.
		b.putString(EXTRA_ID, mId);
		return b;
	}
}
