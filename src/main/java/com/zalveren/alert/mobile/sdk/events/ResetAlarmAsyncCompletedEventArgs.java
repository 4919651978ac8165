package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;

/**
 * Event arguments used by ResetAlarmAsync complete event.
 */
public class ResetAlarmAsyncCompletedEventArgs
    extends AsyncCompletedEventArgs
{
    private final AlarmType _alarmType;
    private final boolean _result;
    
    /**
     * Creates an ResetAlarmAsyncCompletedEventArgs object.
     * @param alarmType alarm type
     * @param result result
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public ResetAlarmAsyncCompletedEventArgs(AlarmType alarmType, boolean result, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // Echoes the alarm type that was reset so a handler can match the completion without using
        // user state. It may be null.
        _alarmType = alarmType;
        // The primitive result is kept apart from error, so read both.
        _result = result;
    }
    
    /**
     * Gets reset alarm type.
     * @return reset alarm type
     */
    public AlarmType getAlarmType()
    {
        return _alarmType;
    }
    
    /**
     * Gets result
     * @return result of the reset alarm task
     */
    public boolean getResult()
    {
        return _result;
    }
}
