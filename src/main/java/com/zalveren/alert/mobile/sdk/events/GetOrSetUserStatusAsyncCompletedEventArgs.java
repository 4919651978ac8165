package com.zalveren.alert.mobile.sdk.events;

/**
 * Event arguments used by GetOrSetUserStatusAsync complete event.
 */
public class GetOrSetUserStatusAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    private final int _userStatusId;
    
    /**
     * Creates an GetOrSetUserStatusAsyncCompletedEventArgs object
     * @param userStatusId user status identifier
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public GetOrSetUserStatusAsyncCompletedEventArgs(int userStatusId, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // One event type serves both get and set. The id is primitive, so it cannot signal absence
        // and holds whatever was passed, even on error.
        _userStatusId = userStatusId;
    }
    
    /**
     * Gets user status identifier.
     * @return user status identifier
     */
    public int getUserStatusId()
    {
        return _userStatusId;
    }
}
