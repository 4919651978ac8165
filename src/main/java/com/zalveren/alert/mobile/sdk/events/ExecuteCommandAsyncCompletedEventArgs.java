package com.zalveren.alert.mobile.sdk.events;

/**
 * Event arguments used by ExecuteCommandAsync complete event.
 */
public class ExecuteCommandAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    /**
     * Boxed Boolean, unlike the primitive results of sibling classes, so getResult may return
     * null. Unboxing it directly then throws NullPointerException.
     */
    private final Boolean _result;
    
    /**
     * Creates an ExecuteCommandAsyncCompletedEventArgs object.
     * @param result result
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public ExecuteCommandAsyncCompletedEventArgs(Boolean result, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        _result = result;
    }
    
    /**
     * Gets result.
     * @return result of the execute command operation
     */
    public Boolean getResult()
    {
        return _result;
    }
}
