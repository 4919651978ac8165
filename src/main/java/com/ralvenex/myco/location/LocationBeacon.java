package com.ralvenex.myco.location;

import android.os.Bundle;

/**
 * The Class LocationBeacon.
 * This class contains common information (special location, beacon id) for infra red, dect beacon. 
 */
public abstract class LocationBeacon extends Location {
	
	private static final String EXTRA_LOCATION_ID =
			"com.ralvenex.myco.location.extra.LOCATION_ID";
	
	private static final String EXTRA_SPECIAL_LOCATION =
			"com.ralvenex.myco.location.extra.SPECIAL_LOCATION";

	/** Location Id for beacon. */
	private int mLocationId;
	
	/** If Special Location Flag is set. */
	private boolean mIsSpecialLocation;

	/**
	 * Constructor.
	 *
	 * @param id the id
	 * @param lastSeen the last seen
	 * @param sequence the sequence
	 */
	protected LocationBeacon(int id, long lastSeen, int sequence) {
		// Location sets the timestamp to now, and the special-location flag starts as false.
		super (lastSeen, sequence);
		mLocationId = id;
	}

	/**
	 * Instantiates a new location beacon.
	 *
	 * @param b the b
	 */
	protected LocationBeacon(Bundle b) {
		super(b);
		// A missing id extra gives 0, and a missing special-location flag gives false.
		mLocationId = b.getInt(EXTRA_LOCATION_ID);
		mIsSpecialLocation = b.getBoolean(EXTRA_SPECIAL_LOCATION);
	}
	
	/**
	 * Gets the location id.
	 *
	 * @return the location id
	 */
	public int getLocationId() {
		return mLocationId;
	}
	
	/**
	 * Checks if is special location.
	 *
	 * @return true, if is special location
	 */
	public boolean isSpecialLocation() {
		return mIsSpecialLocation;
	}
	
	/**
	 * Sets the special location flag.
	 *
	 * @param isSpecial the new special location flag
	 * @return the location
	 */
	LocationBeacon setIsSpecialLocation(boolean isSpecial) {
		mIsSpecialLocation = isSpecial;
		return this;
	}

	/* (non-Javadoc)
	 * @see com.ralvenex.myco.location.Location#toBundle()
	 */
	@Override
	Bundle toBundle() {
		// The beacon id and flag are added on top of the common Location extras.
		Bundle b = super.toBundle();
		b.putInt(EXTRA_LOCATION_ID, mLocationId);
		b.putBoolean(EXTRA_SPECIAL_LOCATION, mIsSpecialLocation);
		return b;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Subclasses put their label and id in front of this, so the output reads label, special
		// location, then the common fields.
		StringBuilder sb = new StringBuilder();
		sb.append(" SpecialLocation=");
        sb.append(isSpecialLocation() ? "yes" : "no");
       return  sb.append(super.toString()).toString();
	}
}
