package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.Alarm;

import java.util.List;

/**
 * Event arguments used by GetAlarmListAsync complete event.
 */
public class GetAlarmListAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    private final List<Alarm> _alarmList;
    
    /**
     * Creates an GetAlarmListAsyncCompletedEventArgs object
     * @param result result
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public GetAlarmListAsyncCompletedEventArgs(List<Alarm> result, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // The list reference is kept, not copied, so later changes by its owner show through
        // getAlarmList. A null list stays null.
        _alarmList = result;
    }
    
    /**
     * Gets alarm list.
     * @return alarm list
     */
    public List<Alarm> getAlarmList()
    {
        return _alarmList;
    }
}
