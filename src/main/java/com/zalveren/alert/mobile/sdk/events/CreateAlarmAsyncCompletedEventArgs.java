package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;

/**
 * Event arguments used by CreateAlarmAsync complete event.
 */
public class CreateAlarmAsyncCompletedEventArgs
    extends AsyncCompletedEventArgs
{
    private final AlarmType _alarmType;
    private final boolean _result;
    
    /**
     * Creates an CreateAlarmAsyncCompletedEventArgs object.
     * @param alarmType created alarm type
     * @param result result
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public CreateAlarmAsyncCompletedEventArgs(AlarmType alarmType, boolean result, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // Echoes the requested alarm type so handlers can tell completions apart. It is stored as
        // given and may be null.
        _alarmType = alarmType;
        // The primitive result is independent of error, so a false result and a non-null error are
        // separate signals.
        _result = result;
    }
    
    /**
     * Gets created alarm type.
     * @return created alarm type
     */
    public AlarmType getAlarmType()
    {
        return _alarmType;
    }
    
    /**
     * Gets result.
     * @return result of the create alarm operation
     */
    public boolean getResult()
    {
        return _result;
    }
}
