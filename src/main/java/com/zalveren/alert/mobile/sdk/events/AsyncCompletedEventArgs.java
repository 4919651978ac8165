package com.zalveren.alert.mobile.sdk.events;

/**
 * Event arguments, all other async event arguments derives from this.
 */
public class AsyncCompletedEventArgs
        extends EventArgs
{
    private final Exception _error;
    private final boolean _cancelled;
    /**
     * User state is opaque here and handed back unchanged.
     */
    private final Object _userState;
    
    /**
     * Creates an AsyncCompletedEventArgs object.
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public AsyncCompletedEventArgs(Exception error, boolean cancelled, Object userState)
    {
        // Values are stored as passed, with no checks. error may be null, and cancelled is
        // independent of error, so both can be set at once.
        this._error = error;
        this._cancelled = cancelled;
        this._userState = userState;
    }
    
    /**
     * Gets error object.
     * @return error object
     */
    public Exception getError()
    {
        return _error;
    }
    
    /**
     * Gets is cancelled flag.
     * @return true if cancelled otherwise false
     */
    public boolean isCancelled()
    {
        return _cancelled;
    }
    
    /**
     * Gets user state object.
     * @return user state object
     */
    public Object getUserState()
    {
        return _userState;
    }
}
