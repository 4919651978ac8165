package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.Alarm;

/**
 * Event arguments used by SetAlarmAsync complete event.
 */
public class SetAlarmAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    private final Alarm _alarm;
    
    /**
     * Creates an SetAlarmAsyncCompletedEventArgs object
     * @param alarm alarm
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public SetAlarmAsyncCompletedEventArgs(Alarm alarm, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // The alarm is kept as passed, with no copy or null check, so getAlarm returns exactly the
        // object given, null included.
        _alarm = alarm;
    }
    
    /**
     * Gets set alarm.
     * @return set alarm
     */
    public Alarm getAlarm()
    {
        return _alarm;
    }
}
