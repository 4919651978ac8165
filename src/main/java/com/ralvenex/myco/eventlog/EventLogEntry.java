package com.ralvenex.myco.eventlog;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Setters are non-public and chainable, so only this package builds entries. createFrom rebuilds
 * an entry from a provider row.
 */
public final class EventLogEntry
{
	/**
	 * Longer texts are cut and get "..." appended, e.g. 600 characters are stored as 512 plus
	 * "...", 515 in all.
	 */
	protected static final int MAX_TEXT_LENGTH  = 512;

	/** Date pattern for formatting as a String. */
	private static final String DATE_FORMAT = "MM-dd HH:mm:ss.SSS";

	// Required:
	private long mTimeStampMs;
	/** One of the {@link AscomEventLog.Severity} values. */
	@AscomEventLog.Severity private int    mSeverity;
	private String mPackageName;
	// Optional or constructed:
	private String mSessionId;
	private String mText  ;

	/**
	 * The default time stamp is the creation time in milliseconds since the epoch.
	 */
	EventLogEntry()
	{	mTimeStampMs = System.currentTimeMillis();	}
	
	EventLogEntry(long timeStampMs)
	{	mTimeStampMs = timeStampMs;	}

	public long getTimeStamp() { return mTimeStampMs; }

	/** @return The time stamp formatted as a {@link SimpleDateFormat} String. */
	public String getTimeString()
	{
		// A new formatter per call, since SimpleDateFormat is not thread-safe. The pattern has no
		// year.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		return sdf.format(new Date(mTimeStampMs));
	}

	/**
	 * Set the Entry {@code severity}.
	 * <i>Note: See {@link AscomEventLog#log(int, String, Object...)}
	 * for argument discussion.</i>
	 * @param severity One of the {@link AscomEventLog.Severity} values.
	 * @return This Entry object.
	 */
	protected EventLogEntry setSeverity(@AscomEventLog.Severity int severity)
	{	mSeverity = severity; return this;	}

	@AscomEventLog.Severity
	public int getSeverity()
	{	return mSeverity;	}

	/**
	 * Set the Entry {@code sessionId}.
	 * <i>Note: See {@link AscomEventLog#log(int, String, Object...)}
	 * for argument discussion.</i>
	 * @param sessionId Application-defined ID string.  Arbitrary value.
	 * @return This Entry object.
	 */
	protected EventLogEntry setSessionId(String sessionId)
	{	mSessionId = sessionId; return this;	}

	public String  getSessionId()
	{	return mSessionId;	}

	/**
	 * This truncates the specified {@code text} at {@link #MAX_TEXT_LENGTH}.
	 * @param text The text (may be Null).
	 * @return This (so operations can be chained).
	 */
	protected EventLogEntry setText (final String text)
	{
		// A null text leaves the current text unchanged (null for a new entry) instead of clearing
		// it.
		if (text == null);
		else if (text.length() > MAX_TEXT_LENGTH)
			mText = text.substring(0, MAX_TEXT_LENGTH) + "...";
		else
			mText = text;
		return this;
	}
	public String  getText()
	{	return mText;	}

	/**
	 * Set the Entry {@code packageName}.
	 * @param packageName Required.  Set by {@link AscomEventLog} to the
	 * app's actual package name.
	 * @return This Entry object.
	 */
	protected EventLogEntry setPackageName (final String packageName)
	{	mPackageName = packageName; return this;	}
	
	public String  getPackageName()
	{	return mPackageName;	}
	
	/**
	 * Single-letter tag for toString. EVENT maps to 'V' to match Log.VERBOSE. Any other value,
	 * including the default 0, gives a blank.
	 */
	private char getSeverityId()
	{
		switch (mSeverity)
		{
		case AscomEventLog.Severity.FATAL  : return 'F'; 
		case AscomEventLog.Severity.ERROR  : return 'E';
		case AscomEventLog.Severity.WARNING: return 'W';
		case AscomEventLog.Severity.INFO   : return 'I';
		case AscomEventLog.Severity.EVENT  : return 'V';
		default                            : return ' ';
		}
	}
	
	int getSeverityAsLogPriority()
	{
		// Translate from AscomEventLog Severity to Log priority.
		switch (mSeverity)
		{
		case AscomEventLog.Severity.FATAL  : return Log.ASSERT ;
		case AscomEventLog.Severity.ERROR  : return Log.ERROR  ;
		case AscomEventLog.Severity.WARNING: return Log.WARN   ;
		case AscomEventLog.Severity.INFO   : return Log.INFO   ;
		case AscomEventLog.Severity.EVENT  : return Log.VERBOSE;
		// Any value outside Severity, such as 0 from a row without a severity, logs at DEBUG.
		default                            : return Log.DEBUG  ;
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Gives "MM-dd HH:mm:ss.SSS [W] package/session: text". The "/session" part is left out
		// when the session ID is null or empty.
		sb.append(getTimeString())
		  .append(" [")
		  .append(getSeverityId())
		  .append("] ")
		  .append(mPackageName)
		  ;
		if (!TextUtils.isEmpty(mSessionId))
			sb.append('/').append(mSessionId);
		sb.append(": ").append(mText);
		return sb.toString();
	}

	protected ContentValues toContentValues()
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("timestamp",
				mTimeStampMs);
		contentValues.put("severity",
				mSeverity);
		contentValues.put("package_name",
				mPackageName);
		contentValues.put("text",
				mText);
		// An empty session ID is not written, so it reads back as no session, the same as null.
		if (!TextUtils.isEmpty(mSessionId))
			contentValues.put("session_id",
				mSessionId);
		return contentValues;
	}

	/**
	 * Create an Entry from a Cursor.
	 * 
	 * @param cursor A Cursor.
	 * @return An EventLogEntry, or null if the Cursor is not on a row.
	 */
	public static EventLogEntry createFrom(Cursor cursor)
	{
		// Returns null unless the cursor is open and positioned on a row.
		if (cursor         == null ||
			cursor.isClosed()      ||
			cursor.isBeforeFirst() ||
			cursor.isAfterLast() )
		{
			return null;
		}
		else
		{
			// The no-arg constructor sets the current time, so a row without a timestamp value
			// reads back with the read time, not 0.
			EventLogEntry entry = new EventLogEntry();
			int idx;
			idx = cursor.getColumnIndex("timestamp");
			// A missing column or a NULL value keeps the field's default instead of failing.
			if (idx < 0 || cursor.isNull(idx)) ; else entry.mTimeStampMs = cursor.getLong(idx);

			idx = cursor.getColumnIndex("severity");
			if (idx < 0 || cursor.isNull(idx)) ; else entry.mSeverity = cursor.getInt(idx);

			idx = cursor.getColumnIndex("package_name");
			if (idx < 0 || cursor.isNull(idx)) ; else entry.mPackageName = cursor.getString(idx);

			idx = cursor.getColumnIndex("text");
			if (idx < 0 || cursor.isNull(idx)) ; else entry.mText = cursor.getString(idx);

			idx = cursor.getColumnIndex("session_id");
			if (idx < 0 || cursor.isNull(idx)) ; else entry.mSessionId = cursor.getString(idx);

			return entry;
		}
	}
}
