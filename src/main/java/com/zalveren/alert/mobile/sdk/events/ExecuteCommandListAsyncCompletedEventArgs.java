package com.zalveren.alert.mobile.sdk.events;

import java.util.Map;

/**
 * Event arguments used by ExecuteCommandListAsync complete event.
 */
public class ExecuteCommandListAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    private final Map<String, Boolean> _result;
    
    /**
     * Creates an ExecuteCommandListAsyncCompletedEventArgs object.
     * @param result result
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public ExecuteCommandListAsyncCompletedEventArgs(Map<String, Boolean> result, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // The map is kept by reference, not copied. Its values are boxed, so unboxing a missing or
        // null entry throws NullPointerException.
        _result = result;
    }
    
    /**
     * Gets result.
     * @return result map: key is the command, value is the result
     */
    public Map<String, Boolean> getResult()
    {
        return _result;
    }
}
