package com.zalveren.alert.mobile.sdk.events;

import com.zalveren.alert.mobile.sdk.entities.Alarm;

import java.util.Map;

/**
 * Event arguments used by AckAlarmListAsync complete event.
 */
public class AckAlarmListAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    private final Map<Integer, Alarm> _alarmMap;
    
    /**
     * Creates an AckAlarmListAsyncCompletedEventArgs object.
     * @param alarmSet alarm set
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public AckAlarmListAsyncCompletedEventArgs(Map<Integer, Alarm> alarmSet, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        // Keeps the caller's map reference rather than a copy, so later changes to it show through
        // getAlarmMap. A null map stays null.
        _alarmMap = alarmSet;
    }
    
    /**
     * Gets acknowledged alarms.
     * @return acknowledged alarms
     */
    public Map<Integer, Alarm> getAlarmMap()
    {
        return _alarmMap;
    }
}
