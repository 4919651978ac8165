package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.Alarm;

/**
 * Event arguments used by alarm events.
 */
public class OnAlarmEventArgs extends EventArgs
{
    /**
     * Identifies the sending server and is held beside the alarm, not inside it.
     */
    private final long _serverId;
    private final Alarm _alarm;
    
    /**
     * Creates an OnAlarmEventArgs object.
     *
     * @param serverId whichever server sent this event
     * @param alarm Alarm
     */
    public OnAlarmEventArgs(long serverId, Alarm alarm)
    {
        _serverId = serverId;
        _alarm = alarm;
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
     * Gets alarm.
     *
     * @return alarm
     */
    public Alarm getAlarm()
    {
        return _alarm;
    }
    
    @Override
    public String toString()
    {
        // Renders as {ServerId:7, Alarm:...}. The alarm part uses the alarm's own toString, and a
        // null alarm prints as null.
        StringBuilder result = new StringBuilder();
        result.append("{");
        
        result.append("ServerId:").append(_serverId);
        result.append(", Alarm:").append(_alarm);
        
        result.append("}");
        
        return result.toString();
    }
}
