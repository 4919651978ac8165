package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.Alarm;

/**
 * Event arguments used by AckAlarmAsync complete event.
 */
public class AckAlarmAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    private final Alarm _alarm;
    
    /**
     * Creates an AckAlarmAsyncCompletedEventArgs object.
     * @param alarm alarm
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public AckAlarmAsyncCompletedEventArgs(Alarm alarm, Exception error, boolean cancelled, Object userState)
    {
        // The alarm is stored even when error is set or cancelled is true, so check getError and
        // isCancelled before reading it.
        super(error, cancelled, userState);
        _alarm = alarm;
    }
    
    /**
     * Gets acknowledged alarm.
     * @return acknowledged alarm
     */
    public Alarm getAlarm()
    {
        return _alarm;
    }
}
