package com.ralvenex.myco.eventlog;

import android.net.Uri;

/**
 * Contract of the device's event log content provider. Its columns are those written by
 * {@link EventLogEntry#toContentValues()}: timestamp, severity, package_name, text, session_id.
 */
public final class EventLogContract
{
	public static final String AUTHORITY = "com.ralvenex.myco.eventlog";

	private EventLogContract() {}

	public static final class EventLog
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/eventlog");

		private EventLog() {}
	}
}
