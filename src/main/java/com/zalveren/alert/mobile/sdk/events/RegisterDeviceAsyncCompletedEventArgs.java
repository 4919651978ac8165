package com.zalveren.alert.mobile.sdk.events;

/**
 * Event arguments used by RegisterDeviceAsync complete event.
 */
public class RegisterDeviceAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    private final boolean _result;
    
    /**
     * Creates a RegisterDeviceAsyncCompletedEventArgs object
     * @param result result
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public RegisterDeviceAsyncCompletedEventArgs(boolean result, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // The result is a primitive boolean, so it cannot be absent. Read it together with
        // getError, which the base class holds separately.
        _result = result;
    }
    
    /**
     * Gets result.
     * @return result of the register device operation
     */
    public boolean getResult()
    {
        return _result;
    }
}
