package com.zalveren.alert.mobile.sdk.events;

import java.util.Map;

/**
 * Event arguments used by MaskAlarmListAsync complete event.
 */
public class MaskAlarmListAsyncCompletedEventArgs
        extends AsyncCompletedEventArgs
{
    /**
     * Keys are alarm ids and values are boxed Booleans, so unboxing a missing or null entry throws
     * NullPointerException. The map is not copied.
     */
    private final Map<Integer, Boolean> _alarmMap;
    
    /**
     * Creates an MaskAlarmListAsyncCompletedEventArgs object
     * @param alarmMap alarm map
     * @param error error
     * @param cancelled is cancelled
     * @param userState user state
     */
    public MaskAlarmListAsyncCompletedEventArgs(Map<Integer, Boolean> alarmMap, Exception error, boolean cancelled, Object userState)
    {
        super(error, cancelled, userState);
        _alarmMap = alarmMap;
    }
    
    /**
     * Gets affected alarm identifiers.
     * @return affected alarm identifiers
     */
    public Map<Integer, Boolean> getAlarmMap()
    {
        return _alarmMap;
    }
}
