package com.zalveren.alert.mobile.sdk.events;

/**
 * Event arguments used by AckCallAsync complete event.
 */
public class AckCallAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    private final boolean _result;
    
    /**
     * Creates an AckCallAsyncCompletedEventArgs object.
     * @param result result
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public AckCallAsyncCompletedEventArgs(boolean result, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // Being a primitive, the result cannot be absent. It still holds whatever value the caller
        // passed when error is set.
        _result = result;
    }
    
    /**
     * Gets result of the call acknowledge operation.
     * @return result of the call acknowledge operation
     */
    public boolean getResult()
    {
        return _result;
    }
}
