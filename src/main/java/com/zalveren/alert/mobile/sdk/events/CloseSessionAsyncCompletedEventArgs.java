package com.zalveren.alert.mobile.sdk.events;

/**
 * Event arguments used by CloseSessionAsync complete event.
 */
public class CloseSessionAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    /**
     * Creates a CloseSessionAsyncCompletedEventArgs object.
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public CloseSessionAsyncCompletedEventArgs(Exception error, boolean cancelled, Object userState)
    {
        // Adds no result field, so the outcome is read only from the inherited error and cancelled
        // flag.
        super(error, cancelled, userState);
    }
}
