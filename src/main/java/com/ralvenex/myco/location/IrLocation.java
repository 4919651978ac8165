package com.ralvenex.myco.location;

import android.os.Bundle;

import java.util.Locale;

/**
 * Represents an Infra red location beacon. 
 * This class contains IR location information. It is immutable.
 */
public class IrLocation extends LocationBeacon {

	static final String EXTRA_ZONE_LOCATION =
			"com.ralvenex.myco.location.extra.ZONE_LOCATION";
	
	static final String EXTRA_IS_LOST =
			"com.ralvenex.myco.location.extra.IS_LOST";
	
	private static final int NO_ZONE_LOCATION = 0;
	
	
	/** Zone Update Time in Minutes. */
	private int mZoneUpdateTimeMinutes;
		
	/** If lost flag. */
	private boolean mIsLost;

	IrLocation(Bundle b) {
		super(b);
		// Zero or a negative value means no zone location, and a bundle without the extra gives
		// zero.
		mZoneUpdateTimeMinutes = b.getInt(EXTRA_ZONE_LOCATION, NO_ZONE_LOCATION);
		// A bundle without the lost flag gives false.
		mIsLost = b.getBoolean(EXTRA_IS_LOST, false);
	}

	IrLocation(int locationId, long lastSeen, int sequence) {
		super(locationId, lastSeen, sequence);
		mIsLost = false;
		mZoneUpdateTimeMinutes = NO_ZONE_LOCATION;
	}
	
	void setZoneLocation(int zoneUpdateTimeMinutes) {
		mZoneUpdateTimeMinutes = zoneUpdateTimeMinutes;
	}
	
	void setIsLost(boolean isLost) {
		mIsLost = isLost;
	}
	
	/**
	 * Checks if is zone location.
	 *
	 * @return true, if is zone location
	 */
	public boolean isZoneLocation() {
		// This checks the stored minutes without looking at the lost flag, so a lost zone location
		// still reports true here.
		return mZoneUpdateTimeMinutes > NO_ZONE_LOCATION;
	}
		
	/**
	 * Gets the zone update time in minutes.
	 * 
	 * @return the zone update time in minutes
	 */
	public int getZoneUpdateTime() {
		// A lost beacon reports 0 minutes, but the stored value stays and is still written by
		// toBundle.
		return (mIsLost) ? NO_ZONE_LOCATION   /* 0 */ : mZoneUpdateTimeMinutes;
	}

	/**
	 * Checks if is option is lost.
	 *
	 * @return true, if is option flag is lost
	 */
	public boolean isLost() {
		return mIsLost;
	}

	/* (non-Javadoc)
	 * @see com.ralvenex.myco.location.Location#toBundle()
	 */
	@Override
	Bundle toBundle() {
		Bundle b = super.toBundle();
		// The raw minutes are written without the lost override, so the zone time survives a round
		// trip through a bundle.
		b.putInt(EXTRA_ZONE_LOCATION, mZoneUpdateTimeMinutes);
		b.putBoolean(EXTRA_IS_LOST, mIsLost);
		return b;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(); 
		sb.append("IrLocation ID=");
		// Locale.US keeps the hex digits in ASCII on any device locale. For example, id 26 prints
		// as 0x001A.
		sb.append(String.format(Locale.US, "0x%04X", getLocationId()));
		sb.append(" Zone=");
		sb.append(isZoneLocation() ? "yes" : "no");
		// A lost zone location prints Timeout=0, because getZoneUpdateTime returns 0 when the lost
		// flag is set.
		if (isZoneLocation()) {
			sb.append(" Timeout=");
			sb.append(getZoneUpdateTime());
		}
		sb.append(" Lost=");
		sb.append(mIsLost ? "yes" : "no");
		sb.append(super.toString());
		return sb.toString();
	}
	
	/* (non-Javadoc)
	 * @see com.ralvenex.myco.location.Location#getType()
	 */
	@Override
	public int getType() {
		return LocationType.IR_LOCATION;
	}
}
