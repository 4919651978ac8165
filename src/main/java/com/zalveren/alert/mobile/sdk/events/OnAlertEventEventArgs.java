package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.AlertEvent;

/**
 * Event arguments used by alert events.
 */
public class OnAlertEventEventArgs extends EventArgs
{
    /**
     * The server id travels beside the event rather than inside it, so one event type serves any
     * server.
     */
    private final long _serverId;
    private final AlertEvent _event;
    
    /**
     * Creates an OnAlertEventEventArgs object.
     *
     * @param serverId whichever server sent this event
     * @param event alert event
     */
    public OnAlertEventEventArgs(long serverId, AlertEvent event)
    {
        _serverId = serverId;
        _event = event;
    }
    
    /**
     * Gets which server sent this event.
     *
     * @return which server sent this event
     */
    public long getServerId()
    {
        return _serverId;
    }
    
    /**
     * Gets alert event.
     *
     * @return alert event
     */
    public AlertEvent getEvent()
    {
        return _event;
    }
    
    @Override
    public String toString()
    {
        // Renders as {ServerId:7, AlertEvent:...}. A null event prints as the text null rather
        // than failing.
        StringBuilder result = new StringBuilder();
        result.append("{");
        
        result.append("ServerId:").append(_serverId);
        result.append(", AlertEvent:").append(_event);
        
        result.append("}");
        
        return result.toString();
    }
}
