package com.ralvenex.myco.location;

import android.os.Bundle;

/**
 * Represents a Wifi access point beacon.
 * This class contains Wifi access point information. It is immutable.
 */
public class WifiAccessPoint extends BaseStationLocation {


	/** Default MAC address. */
	final static String NULL_LOCATION_VALUE = "00:00:00:00:00:00";
	
	/** Default Invalid Time. */
	private final static int INVALID_TIME = -1;
	
	/** Default Invalid Sequence Number. */
	private final static int INVALID_SEQUENCE_NUMBER = 0;
	
	/** RSSI value for this access point. */
	private int mRssi;

	/** Invalid RSSI different than Integer.MIN_VALUE etc. */
	private final static int INVALID_RSSI = -127;
	
	private final static String EXTRA_RSSI =
			"com.ralvenex.myco.location.extra.RSSI";

	/**
	 * Constructor.
	 *
	 * @param BSSID the BSSID
	 * @param lastSeen the last seen
	 * @param sequence the sequence
	 */
	WifiAccessPoint(String BSSID, long lastSeen, int sequence) {
		// A null BSSID is replaced with NULL_LOCATION_VALUE, so an access point made here never
		// has a null id.
		super((BSSID != null) ? BSSID : NULL_LOCATION_VALUE, lastSeen, sequence);
		// The RSSI stays at INVALID_RSSI until setRssi is called.
		mRssi = INVALID_RSSI;
	}

	/**
	 * Instantiates a new wifi access point.
	 *
	 * @param b the b
	 */
	WifiAccessPoint(Bundle b) {
		super(b);
		mRssi = b.getInt(EXTRA_RSSI);
	}

	/**
	 * Constructor.
	 */
	WifiAccessPoint() {
		// Creates a placeholder access point with lastSeen -1 and sequence number 0.
		this(NULL_LOCATION_VALUE, INVALID_TIME, INVALID_SEQUENCE_NUMBER);
	}
	
	/**
	 * Sets the RSSI value.
	 *
	 * @param rssi the new RSSI
	 * @return the wifi access point
	 */
	WifiAccessPoint setRssi(int rssi) {
		mRssi = rssi;
		return this;
	}

	/**
	 * Gets the RSSI.
	 *
	 * @return the RSSI 
	 */
	public int getRssi() {
		return mRssi;
	}

	/* (non-Javadoc)
	 * @see com.ralvenex.myco.location.Location#toBundle()
	 */
	@Override
	Bundle toBundle() {
		Bundle b = super.toBundle();
		// Adds the RSSI on top of the id and the common Location extras.
		b.putInt(EXTRA_RSSI, mRssi);
		return b;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(); 
		sb.append("WifiAccessPoint BSSID=");
		sb.append(getId());
		sb.append(" RSSI=");
		sb.append(mRssi);
		sb.append(super.toString());
		return sb.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.ralvenex.myco.location.Location#getType()
	 */
	@Override
	public int getType() {
		return LocationType.WIFI_ACCESS_POINT;
	}
}
