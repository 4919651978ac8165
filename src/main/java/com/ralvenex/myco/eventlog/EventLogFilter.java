package com.ralvenex.myco.eventlog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the selection for an event log query. Each include call drops the cached selection, and
 * the next getSelection() rebuilds it.
 */
public class EventLogFilter
{
	public static EventLogFilter createInstance()
	{	return new EventLogFilter();	}

	/**
	 * Shared instance with no selection, so every row is read, in timestamp order. Include calls
	 * on it do not change the query, since both overrides return null.
	 */
	public static final EventLogFilter NONE = new EventLogFilter()
	{
		@Override String getSelection()
		{	return null;	}

		@Override String[] getSelectionArgs()
		{	return null;	}
	};

	/**
	 * The key is a package name. A null or empty session set means all sessions of that package.
	 */
	private final Map<String, Set<String>> mPackageSessions = new HashMap<>();

	/**
	 * Zero or negative means no bound on that side.
	 */
	private long mStartTimeStampMs;
	private long mEndTimeStampMs;

	/**
	 * One of the {@link AscomEventLog.Severity} values.
	 * Filter includes entries with Severity up to this Severity.
	 */
	@AscomEventLog.Severity private int mSeverityLevel;

	private SelectionBuilder mSelectionBuilder;

	public EventLogFilter includeTimeStampFrom(long startTimeStampMs)
	{
		// Clear the selection if the criteria changes.  Build on first query.
		mSelectionBuilder = null;
		mStartTimeStampMs = startTimeStampMs; return this;
	}

	public EventLogFilter includeTimeStampUntil(long endTimeStampMs)
	{
		// Clear the selection if the criteria changes.  Build on first query.
		mSelectionBuilder = null;
		mEndTimeStampMs = endTimeStampMs; return this;
	}

	/**
	 * Include the specified {@code packageName}.
	 * @param packageName Required package name (must match exactly).
	 * @return This, so calls can be chained.
	 */
	public EventLogFilter includePackageName(String packageName)
	{
		// Clear the selection if the criteria changes.  Build on first query.
		mSelectionBuilder = null;
		// The null value replaces any session set added earlier for this package, widening it to
		// all sessions. A later includeSessionIdFrom narrows it again.
		mPackageSessions.put(packageName, null);
		return this;
	}

	/**
	 * Include the specified {@code sessionId} in the specified {@code packageName}.
	 * This adds a package name to the selected list.
	 * <P>
	 * <B>Note:</B> Use {@link #includePackageName(String)} when you want to include the
	 * entire package.
	 * </P>
	 * 
	 * @param packageName Required package name (must match exactly).
	 * @param sessionId Required session ID  (must match exactly).
	 * @return This, so calls can be chained.
	 */
	public EventLogFilter includeSessionIdFrom(String packageName, String sessionId)
	{
		// Clear the selection if the criteria changes.  Build on first query.
		mSelectionBuilder = null;
		
		// Sessions accumulate per package, and duplicates collapse in the set.
		Set<String> set = mPackageSessions.get(packageName);
		if (set == null)
		{
			set = new HashSet<>();
			mPackageSessions.put(packageName, set);
		}
		// A null sessionId becomes "session_id IS NULL" in the selection.
		set.add(sessionId);
		return this;
	}

	/** @param severity One of the {@link AscomEventLog.Severity} values.
	 * Filter includes entries with Severity up to this Severity. */
	public EventLogFilter includeSeverityTo(@AscomEventLog.Severity int severity)
	{
		// Clear the selection if the criteria changes.  Build on first query.
		mSelectionBuilder = null;
		mSeverityLevel = severity; return this;
	}
	
	String getSelection()
	{
		// Build the selection lazily on first use.
		if (mSelectionBuilder == null)
		{
			// Terms are built in a fixed order (time, package, severity), which fixes the order of
			// the bind args to match the "?" marks.
			mSelectionBuilder = new SelectionBuilder();
			appendTimeIntervalSelectionTo(mSelectionBuilder);
			appendPackageNameSelectionTo (mSelectionBuilder);
			appendSeveritySelectionTo    (mSelectionBuilder);
		}
		return mSelectionBuilder.getSelection();
	}
	
	String[] getSelectionArgs()
	{
		// Null until getSelection() has built the selection since the last change, so
		// getSelection() must be called first.
		return (mSelectionBuilder == null)
				? null : mSelectionBuilder.getSelectionArgs();
	}
	
	protected String getSortOrder()
	{
		return "timestamp ASC";
	}

	private void appendPackageNameSelectionTo(SelectionBuilder bldr)
	{
		if (mPackageSessions.isEmpty())
			return; // Include all packages.

		Set<String> sessions;
		// The package terms are joined with OR inside one group, which is ANDed with the rest.
		final StringBuilder group = bldr.prepareForAppend().append('(');
    	for (Map.Entry<String, Set<String>> entry : mPackageSessions.entrySet())
		{
			final String packageName = entry.getKey();
			sessions = entry.getValue();
			if (sessions    == null ||
			    sessions.isEmpty())
			{
				// Include all SessionIds in this package.
				appendOrTerm(bldr, group, new SelectionBuilder().appendEquals("package_name",
						packageName));
			}
			else
			{
				// Key represents a package, value is a Set of session IDs.
				// The values are the session ID criteria
				// (and the package name criterion).
				for (String sessionId : sessions)
				{
					appendOrTerm(bldr, group, new SelectionBuilder().appendEquals("package_name",
							packageName)
					    .appendEquals("session_id",
					    	sessionId));
				}
			}
		}
		group.append(')');
	}

	private static void appendOrTerm(SelectionBuilder bldr, StringBuilder group, SelectionBuilder term)
	{
		if (group.charAt(group.length() - 1) != '(')
			group.append(" OR ");
		group.append('(').append(term.getSelection()).append(')');
		bldr.mArgsList.addAll(term.mArgsList);
	}

	private void appendSeveritySelectionTo(SelectionBuilder bldr)
	{
		// The default 0 means no severity limit. Lower values are more severe, so a limit of 3
		// keeps severities 1 through 3.
		if (mSeverityLevel <= 0)
			return;

		bldr.appendLessThanOrEquals("severity",
				mSeverityLevel);
	}
	
	private void appendTimeIntervalSelectionTo(SelectionBuilder bldr)
	{
		if (mStartTimeStampMs > 0)
			bldr.appendGreaterThanOrEquals("timestamp",
					mStartTimeStampMs);
		if (mEndTimeStampMs > 0)
			bldr.appendLessThanOrEquals   ("timestamp",
					mEndTimeStampMs);
	}
	
	final static class SelectionBuilder
	{
		/**
		 * A {@link StringBuilder} for holding the query selection clause.
		 * Example:<br>
		 * {@code "(column1=?) AND (column2<=5)"}<br>
		 * This is null when a SelectionBuilder is created, and is created
		 * (if necessary) and filled by appendXyz methods.
		 */
		private StringBuilder mStringBuilder;
		
		/**
		 * Bind variables for the selection clause.
		 * Null if none.
		 */
		private List<String> mArgsList;
		
		SelectionBuilder() {}

		/**
		 * After two appends the clause reads, e.g., "(timestamp>=1000) AND (severity<=3)".
		 */
		private StringBuilder prepareForAppend()
		{
			// The first term is appended as is; each later term is joined
			// with " AND ".
			if (mStringBuilder == null) // First time.
				mStringBuilder = new StringBuilder();
			else // Each subsequent appendXyz() appends.
				mStringBuilder.append(" AND ");

			if (mArgsList == null)
				mArgsList = new ArrayList<>();
			
			return mStringBuilder;
		}

		SelectionBuilder appendEquals(String columnName, String value)
		{
			prepareForAppend().append('(').append(columnName);
			// "=?" never matches NULL in SQL, so a null value uses IS NULL and adds no arg. This
			// keeps the args aligned with the "?" marks.
			if (value == null)
				// No relational operator.  Append the "IS NULL" keyword syntax.
				mStringBuilder.append(" IS NULL)");
			else
			{
				// Pass the value as a bind variable.
				mStringBuilder.append("=?)");
				mArgsList.add(value);
			}
			return this;			
		}
		
		SelectionBuilder appendLessThanOrEquals(String columnName, long value)
		{
			// Long values go into the clause text as literals. Only String values are passed as
			// bind args.
			prepareForAppend().append('(').append(columnName)
					.append("<=")
					.append(value)
					.append(')');
			return this;			
		}
		
		SelectionBuilder appendGreaterThanOrEquals(String columnName, long value)
		{
			prepareForAppend().append('(').append(columnName)
					.append(">=")
					.append(value)
					.append(')');
			return this;			
		}
		
		String getSelection()
		{	return (mStringBuilder == null) ? null : mStringBuilder.toString();	}
		
		String[] getSelectionArgs()
		{
			// An empty list, e.g. when there are only numeric terms, is returned as null.
			return (mArgsList == null || mArgsList.isEmpty())
				? null
				: mArgsList.toArray(new String[mArgsList.size()]);
		}
	}
}
