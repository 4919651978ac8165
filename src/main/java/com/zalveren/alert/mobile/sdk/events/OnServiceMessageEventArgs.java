package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;

/**
 * Event arguments used by service message events.
 */
public class OnServiceMessageEventArgs extends EventArgs
{
    /**
     * Both fields are final, so an instance cannot be re-pointed at another server or message
     * after construction.
     */
    private final long _serverId;
    private final ServiceMessage _message;
    
    /**
     * Creates an OnServiceMessageEventArgs object.
     *
     * @param serverId whichever server sent this event
     * @param message service message
     */
    public OnServiceMessageEventArgs(long serverId, ServiceMessage message)
    {
        _serverId = serverId;
        _message = message;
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
     * Gets service message.
     *
     * @return service message
     */
    public ServiceMessage getMessage()
    {
        return _message;
    }
    
    @Override
    public String toString()
    {
        // Produces {ServerId:7, Message:...}. The message part comes from its own toString, and a
        // null message prints as null instead of throwing.
        StringBuilder result = new StringBuilder();
        result.append("{");
        
        result.append("ServerId:").append(_serverId);
        result.append(", Message:").append(_message);
        
        result.append("}");
        
        return result.toString();
    }
}
