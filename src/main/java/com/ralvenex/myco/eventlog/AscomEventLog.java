package com.ralvenex.myco.eventlog;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Writes entries through the content provider at EventLogContract.EventLog.CONTENT_URI and mirrors
 * each one to logcat. Reads use the same URI.
 */
public class AscomEventLog
{
	public static final String ACCESS_PERMISSION = "com.ralvenex.myco.permission.EVENT_LOG";

	private static final String LOG_TAG = "AscomEventLog";
	
	/**
	 * Severity of event log entry.
	 * Lower values are more severe.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Severity {
		/**
		 * Filters compare these numerically. FATAL=1 is the most severe, so "up to WARNING" keeps
		 * 1, 2 and 3.
		 */
		int FATAL   = 1;
		int ERROR   = 2;
		int WARNING = 3;
		int INFO    = 4;
		int EVENT   = 5;
	}

	/**
	 * Held weakly, so the shared instance and its Context can be collected once no caller keeps
	 * them. getInstance then builds a new one.
	 */
	private static WeakReference<AscomEventLog> sInstance;

	private final Context mContext;

	/**
	 * Use static method {@link #getInstance(Context)} to get an instance.
	 */
	protected AscomEventLog(Context context)
	{
		mContext = context;
	}

	/**
	 * Get an instance.
	 * 
	 * @param context Required.  May be an application context.
	 * @return An instance.
	 */
	public synchronized static AscomEventLog getInstance(Context context)
	{
		// sInstance is null before the first call, and get() returns null after collection. Both
		// cases fall through to creating a new instance.
		AscomEventLog instance = (sInstance == null) ? null : sInstance.get();
		if (instance == null)
		{
			// The Context from the call that creates the instance is kept. Contexts passed to
			// later calls are ignored while that instance lives.
			instance = new AscomEventLog(context);
			sInstance = new WeakReference<AscomEventLog>(instance);
		}
		return instance;
	}

	public static Uri getContentUri()
	{	return EventLogContract.EventLog.CONTENT_URI;	}

	/**
	 * Format a String.  This method is a wrapper around
	 * {@link String#format(String,Object...) String.format} that handles a null
	 * {@code format} String.
	 * 
	 * @param format as in {@link String#format(String, Object...)}
	 * @param args as in {@link String#format(String, Object...)}
	 * @return A formatted String.  If the specified {@code format} String is
	 * null, this returns an empty String ("").  If the format is illegal,
	 * this returns the {@code format} String followed by the error message.
	 */
	private static String format(String format, Object... args)
	{
		if (format == null)
			return "";
		else
			try {
				// Locale.US keeps numbers locale-independent, e.g. %.1f of 2.5 gives "2.5", never
				// "2,5".
				return String.format(Locale.US, format, args);
			}
			catch (IllegalFormatException ex) {
				// A bad format never throws to the caller. The raw format text is still logged,
				// with the error appended.
				return format + " IllegalFormatException: " + ex.getMessage();
			}
	}

	/**
	 * Log an entry.
	 * The specified {@code text} is truncated at
	 * {@link EventLogEntry#MAX_TEXT_LENGTH} characters, followed by
	 * a trailing ellipsis ("...") marker.  Uses {@link String#format} to
	 * format entry Strings.
	 * <P>
	 * This catches Exception.  See {@link #log}.
	 * </P>
	 * 
	 * @param sessionId Required, may be null.  The IDs are arbitrary strings.
	 * @param severity One of the {@link Severity} values.
	 * @param format String to log.  May specify conversion characters, e.g., %-s #5s #2.1f.  See {@link String#format}.
	 * @param args Values to insert in {@code format}.
	 * @return The newly-created pre-insert Entry, or null if not allowed to insert.
	 */
	public EventLogEntry logSession(String sessionId, @Severity int severity,
				String format, Object... args)
	{
		// The time stamp is taken here, when the entry is built, not when the provider stores it.
		EventLogEntry entry = new EventLogEntry()
				.setSeverity(severity)
				.setSessionId(sessionId)
				.setText(format(format, args))
				.setPackageName(mContext.getPackageName());

		// Write through to adb log device.
		Log.println(entry.getSeverityAsLogPriority(), LOG_TAG, entry.getText());
		// The logcat line is already written, so the text shows there even when the insert below
		// fails.
		try {
			mContext.getContentResolver().insert(
					EventLogContract.EventLog.CONTENT_URI, entry.toContentValues());
		} catch (SecurityException ex) {
			// A SecurityException yields a null return, so callers can tell the entry was not
			// stored.
			Log.w(LOG_TAG, "Not allowed to insert log entry: " + ex.getMessage());
			entry = null;
		} catch (Exception ex) {
			// Any other failure is only logged and the entry is still returned, so a non-null
			// result does not prove it was stored.
			Log.e(LOG_TAG, "Failed to insert: " + entry.getText(), ex);
		}
		return entry;
	}

	/**
	 * Log an entry.
	 * <p>
	 * Developers should use the helper methods to specify a severity directly.
	 * See {@link #logInfo(String, Object...)}, {@link #logEvent(String, Object...)},
	 * {@link #logError(String, Object...)}, {@link #logWarning(String, Object...)}.
	 * <P>
	 * This catches Exception.  See {@link #logSession}.
	 * </P>
	 * 
	 * @param severity One of the {@link Severity} values.
	 * @param format String to log.  May specify conversion characters, e.g., %-s #5s #2.1f.  See {@link String#format}.
	 * @param args Values to insert in {@code format}.
	 * @return The newly-created pre-insert Entry, or null if not allowed to insert.
	 */
	public EventLogEntry log(@Severity int severity, String format, Object... args)
	{	return logSession(null, severity, format, args);	}
	
	/**
	 * Log an {@link AscomEventLog.Severity#ERROR} entry.
	 * <P>
	 * This catches Exception.  See {@link #logSession}.
	 * </P>
	 * 
	 * @param format String to log.  May specify conversion characters, e.g., %-s #5s #2.1f.  See {@link String#format}.
	 * @param args Values to insert in {@code format}.
	 * @return The newly-created pre-insert Entry, or null if not allowed to insert.
	 */
	public EventLogEntry logError     (String format, Object... args)
	{	return log(Severity.ERROR, format, args);	}
	
	/**
	 * Log an {@link AscomEventLog.Severity#WARNING} entry.
	 * <P>
	 * This catches Exception.  See {@link #logSession}.
	 * </P>
	 * 
	 * @param format String to log.  May specify conversion characters, e.g., %-s #5s #2.1f.  See {@link String#format}.
	 * @param args Values to insert in {@code format}.
	 * @return The newly-created pre-insert Entry, or null if not allowed to insert.
	 */
	public EventLogEntry logWarning   (String format, Object... args)
	{	return log(Severity.WARNING, format, args);	}
	
	/**
	 * Log an {@link AscomEventLog.Severity#INFO} entry.
	 * <P>
	 * This catches Exception.  See {@link #logSession}.
	 * </P>
	 * 
	 * @param format String to log.  May specify conversion characters, e.g., %-s #5s #2.1f.  See {@link String#format}.
	 * @param args Values to insert in {@code format}.
	 * @return The newly-created pre-insert Entry, or null if not allowed to insert.
	 */
	public EventLogEntry logInfo      (String format, Object... args)
	{	return log(Severity.INFO, format, args);	}
	
	/**
	 * Log an {@link AscomEventLog.Severity#EVENT} entry.
	 * <P>
	 * This catches Exception.  See {@link #logSession}.
	 * </P>
	 * 
	 * @param format String to log.  May specify conversion characters, e.g., %-s #5s #2.1f.  See {@link String#format}.
	 * @param args Values to insert in {@code format}.
	 * @return The newly-created pre-insert Entry, or null if not allowed to insert.
	 */
	public EventLogEntry logEvent     (String format, Object... args)
	{	return log(Severity.EVENT, format, args);	}

	/**
	 * Read event log entries.
	 * This returns a Cursor on the event log entries that pass the
	 * {@link EventLogFilter#NONE} filter.
	 * 
	 * @return A Cursor, or null if an error occurred.  Clients should 
	 * {@link Cursor#close() close} the Cursor when finished.
	 */
	public Cursor read()
	{	return read ( EventLogFilter.NONE );	}
	
	/**
	 * Read event log entries.
	 * 
	 * @param filter non-Null EventLogFilter (may specify EventLogFilter.NONE).
	 * @return A Cursor, or null if an error occurred.  Clients should 
	 * {@link Cursor#close() close} the Cursor when finished.
	 */
	public Cursor read ( EventLogFilter filter )
	{
		try {
			// Java evaluates arguments left to right, so getSelection() runs before
			// getSelectionArgs(). The args exist only after the selection is built. In the other
			// order, "?" placeholders would be sent with null args.
			Cursor cursor = mContext.getContentResolver().query(
					EventLogContract.EventLog.CONTENT_URI,
					null, // projection,
					filter.getSelection(),
					filter.getSelectionArgs(),
					filter.getSortOrder());
			return cursor;
		} catch (SecurityException ex) {
			Log.w(LOG_TAG, "Not allowed to read event log: " + ex.getMessage());
			// Every failure returns null instead of throwing, so callers must check for null
			// before using or closing the Cursor.
			return null;
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Failed to query event log", ex);
			return null;
		}
	}
}
