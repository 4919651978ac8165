package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.Alarm;

/**
 * Event arguments used by GetAlarmAsync complete event.
 */
public class GetAlarmAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    private final Alarm _alarm;
    
    /**
     * Creates an GetAlarmAsyncCompletedEventArgs object
     * @param result result
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public GetAlarmAsyncCompletedEventArgs(Alarm result, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // The alarm is stored as passed, with no null check, so getAlarm returns null whenever
        // null was passed.
        _alarm = result;
    }
    
    /**
     * Gets an alarm.
     * @return result
     */
    public Alarm getAlarm()
    {
        return _alarm;
    }
}
