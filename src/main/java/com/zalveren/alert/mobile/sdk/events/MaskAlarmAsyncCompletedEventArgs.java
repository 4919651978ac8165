package com.zalveren.alert.mobile.sdk.events;

/**
 * Event arguments used by MaskAlarmAsync complete event.
 */
public class MaskAlarmAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    private final int _alarmId;
    private final boolean _masked;
    
    /**
     * Creates a MaskAlarmAsyncCompletedEventArgs object
     * @param alarmId alarm identifier
     * @param masked masked
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public MaskAlarmAsyncCompletedEventArgs(int alarmId, boolean masked, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        _alarmId = alarmId;
        // The alarm id is echoed so a handler can match the completion to its request. masked is
        // primitive and holds whatever was passed, even when error is set.
        _masked = masked;
    }
    
    /**
     * Gets masked alarm identifier.
     * @return masked alarm identifier
     */
    public int getAlarmId()
    {
        return _alarmId;
    }
    
    /**
     * Gets masked.
     * @return true if alarm has been masked otherwise false
     */
    public boolean isMasked()
    {
        return _masked;
    }
}
