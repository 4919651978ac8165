package com.zalveren.alert.mobile.sdk.events;

/**
 * Event arguments used by CommentAlarmAsync complete event.
 */
public class CommentAlarmAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    private final int _alarmId;
    private final boolean _result;
    
    /**
     * Creates a CommentAlarmAsyncCompletedEventArgs object.
     * @param alarmId alarm identifier
     * @param result result
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public CommentAlarmAsyncCompletedEventArgs(int alarmId, boolean result, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // Carries the alarm id with the result so a handler can match this completion to its
        // request without relying on user state.
        _alarmId = alarmId;
        // The result is primitive and cannot be absent, so read it together with getError.
        _result = result;
    }
    
    /**
     * Gets commented alarm identifier.
     * @return commented alarm identifier
     */
    public int getAlarmId()
    {
        return _alarmId;
    }
    
    /**
     * Gets result of the comment alarm operation.
     * @return result of the comment alarm operation
     */
    public boolean getResult()
    {
        return _result;
    }
}
