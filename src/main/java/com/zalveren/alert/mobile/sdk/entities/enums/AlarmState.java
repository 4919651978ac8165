package com.zalveren.alert.mobile.sdk.entities.enums;

/**
 * Alarm state enum.
 * - InactiveAck : Alarm not active and acknowledged.
 * - ActiveAck : Alarm active and acknowledged.
 * - InactiveNoAck : Alarm not active and not acknowledged.
 * - ActiveNoAck : Alarm active and not acknowledged.
 */
public enum AlarmState
{
    InactiveAck(0),
    ActiveAck(1),
    InactiveNoAck(2),
    ActiveNoAck(3);
    
    private final int mValue;
    
    AlarmState(int value)
    {
        mValue = value;
    }
    
    public int getValue()
    {
        return mValue;
    }
    
    /**
     * Any code that matches no constant falls back to InactiveAck instead of failing. Callers
     * cannot tell an unknown code from a real 0.
     */
    public static AlarmState getByValue(int value)
    {
        for (AlarmState object : AlarmState.values())
            if (object.getValue() == value)
                return object;
        return AlarmState.InactiveAck;
    }
}
