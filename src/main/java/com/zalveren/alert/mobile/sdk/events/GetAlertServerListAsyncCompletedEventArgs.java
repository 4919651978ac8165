package com.zalveren.alert.mobile.sdk.events;

import java.util.List;

/**
 * Event arguments used by GetAlertServerListAsync complete event.
 */
public class GetAlertServerListAsyncCompletedEventArgs
    extends AsyncCompletedEventArgs
{
    private final List<String> _serverList;
    
    /**
     * Creates an GetAlertServerListAsyncCompletedEventArgs object
     * @param result result
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public GetAlertServerListAsyncCompletedEventArgs(List<String> result, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // Server entries are plain strings. The list is not copied, so getServerList returns the
        // same object that was passed.
        _serverList = result;
    }
    
    /**
     * Gets alert server list.
     * @return alert server list
     */
    public List<String> getServerList()
    {
        return _serverList;
    }
}
