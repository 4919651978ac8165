package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.Session;

/**
 * Event arguments used by OpenSessionAsync complete event.
 */
public class OpenSessionAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    private final Session _session;
    
    /**
     * Creates an OpenSessionAsyncCompletedEventArgs object.
     * @param session session
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public OpenSessionAsyncCompletedEventArgs(Session session, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // The session is stored as passed, without a null check, so getSession returns null
        // whenever null was given.
        _session = session;
    }
    
    /**
     * Gets opened session.
     * @return session
     */
    public Session getSession()
    {
        return _session;
    }
}
