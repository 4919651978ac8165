package com.ralvenex.myco.location;

import android.os.Bundle;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * Parent class for all location types.
 * This class represents a location. 
 * Some of the concrete sub-classes are Wifi access point, Dect base station, beacon and Infrared Location.
 *
 */
public abstract class Location {

	/** Location type for this instance. */
    @Retention(RetentionPolicy.SOURCE)
	public @interface LocationType { 
		
		/** The DECT base station. */
		int DECT_BASE_STATION = 4;
		
		/** The Wifi access point. */
		int WIFI_ACCESS_POINT = 3;
		
		/** The DECT location. */
		int DECT_LOCATION = 2;
		
		/** The IR location. */
		int IR_LOCATION = 1; 
	};

	/**
	 * Every toBundle writes this extra, so LocationList can pick the subclass when it reads the
	 * bundle back.
	 */
	private final static String EXTRA_LOCATION_TYPE = "com.ralvenex.myco.location.extra.LOCATION_TYPE";
	
	/** The extra that holds last seen time of the location. */
	private final static String EXTRA_LAST_SEEEN_TIME = "com.ralvenex.myco.location.extra.LAST_SEEN_TIME";
	
	/** The extra that holds the timestamp of the location. */ 
	private final static String EXTRA_TIMESTAMP = "com.ralvenex.myco.location.extra.TIMESTAMP";
	
	/** The extra that holds sequence number of the packet. */
	private final static String EXTRA_SEQUENCE_NUMBER = "com.ralvenex.myco.location.extra.SEQUENCE_NUMBER"; 
	
	/** Last seen time of the location. */
	private long mLastSeen;
	
	/** The  Date and time (using System.currentTimeMillis) of the location. */
	private Date mTimestamp;
	
	/** The sequence number of the location Intent. */
	private int mSequenceNumber;
	
	/**
	 * Constructor.
	 *
	 * @param lastSeen the last seen
	 * @param sequenceNumber the sequence number
	 */
	protected Location(long lastSeen, int sequenceNumber) {
		mLastSeen = lastSeen;
		// The timestamp is the local creation time, unlike mLastSeen, which comes from the caller.
		mTimestamp = new Date();
		mSequenceNumber = sequenceNumber;
	}
	
	/**
	 * Instantiates a new location.
	 *
	 * @param bundle the bundle
	 */
	protected Location(Bundle bundle) {
		// A missing last-seen extra gives Long.MAX_VALUE, and missing timestamp and sequence
		// extras give 0.
		mLastSeen = bundle.getLong(EXTRA_LAST_SEEEN_TIME, Long.MAX_VALUE);
		// The sender's timestamp is kept instead of the time this object was rebuilt.
		mTimestamp = new Date(bundle.getLong(EXTRA_TIMESTAMP, 0L));
		mSequenceNumber = bundle.getInt(EXTRA_SEQUENCE_NUMBER, 0);
	}
	
	/**
	 * Gets the last seen time.
	 *
	 * @return the last seen time
	 */
	public long getLastSeenTime() {
		return mLastSeen;
	}
	
	/**
	 * Sets the last seen time.
	 *
	 * @param lastSeen the new last seen time
	 */
	void setLastSeenTime(long lastSeen) {
		mLastSeen = lastSeen;
	}
	
	/**
	 * Gets the sequence number.
	 *
	 * @return the sequence number
	 */
	public int getSequenceNumber() {
		return mSequenceNumber;
	}

	
	/**
	 * Gets the timestamp.
	 *
	 * @return the timestamp
	 */
	Date getTimestamp() {
		return mTimestamp;
	}
	
	/**
	 * Sets the timestamp.
	 *
	 * @param timestamp the new timestamp
	 */
	void setTimestamp(Date timestamp) {
		mTimestamp = timestamp;
	}
	
	/**
	 * Gets the location type.
	 *
	 * @return the location type
	 */
	public abstract @LocationType int getType();

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(); 
		sb.append(" SeqNr=");
        sb.append(mSequenceNumber);
        sb.append(" Last=");
        sb.append(mLastSeen);
        sb.append(" Timestamp=");
        sb.append(mTimestamp.getTime());
		return sb.toString();
	}
		
	/**
	 * To bundle.
	 *
	 * @return the bundle
	 */
	Bundle toBundle() {
		Bundle b = new Bundle();
		// Subclasses call this first and then add their own extras to the bundle it returns.
		b.putInt(EXTRA_LOCATION_TYPE, getType());
		b.putLong(EXTRA_LAST_SEEEN_TIME, mLastSeen);
		// Only the milliseconds are stored, and the Bundle constructor turns them back into a
		// Date.
		b.putLong(EXTRA_TIMESTAMP, mTimestamp.getTime());
		b.putInt(EXTRA_SEQUENCE_NUMBER, mSequenceNumber);
		return b;
	}
	
	/**
	 * Gets the type.
	 *
	 * @param value the value
	 * @return the type
	 */
	static @LocationType int getType(Bundle value) {
		// Returns 0 when the extra is absent, and 0 matches no LocationType, so LocationList skips
		// such entries.
		return value.getInt(EXTRA_LOCATION_TYPE);
	}
}
