package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.AlarmHistory;
import com.zalveren.alert.mobile.sdk.entities.PagingCollection;

/**
 * Event arguments used by GetAlarmHistoryListAsync complete event.
 */
public class GetAlarmHistoryListAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    /**
     * Alarm history paging collection.
     **/
    private final PagingCollection<AlarmHistory> _alarmHistoryPagingCollection;
    
    /**
     * Creates an GetAlarmHistoryListAsyncCompletedEventArgs object
     * @param result result
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public GetAlarmHistoryListAsyncCompletedEventArgs(PagingCollection<AlarmHistory> result, Exception error, boolean cancelled, Object userState)
    {
        // Error and cancellation are held by the base class; this class adds only the page of
        // history.
        super(error, cancelled, userState);
        // The paging collection is kept by reference, unchecked, so getPagingCollection returns
        // exactly the object passed, null included.
        _alarmHistoryPagingCollection = result;
    }
    
    /**
     * Gets paging collection.
     * @return alarm history paging collection
     */
    public PagingCollection<AlarmHistory> getPagingCollection()
    {
        return _alarmHistoryPagingCollection;
    }
}
