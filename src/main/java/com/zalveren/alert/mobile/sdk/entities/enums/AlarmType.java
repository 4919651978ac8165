package com.zalveren.alert.mobile.sdk.entities.enums;

/**
 * Alarm type enum.
 * - Unknown : alarm type is unknown.
 * - Voluntary : Voluntary.
 * - Immobility
 * - Verticality
 * - Watchdog
 * - Patrol
 */
public enum AlarmType
{
    Unknown(0),
    Voluntary(1),
    Immobility(2),
    Verticality(3),
    Watchdog(4),
    Patrol(5);
    
    private final int mValue;
    
    AlarmType(int value)
    {
        mValue = value;
    }
    
    public int getValue()
    {
        return mValue;
    }
    
    public static AlarmType getByValue(int value)
    {
        for (AlarmType object : AlarmType.values())
            if (object.getValue() == value)
                return object;
        // An unmatched code maps to Unknown, never null, so callers can switch on the result
        // without a null check.
        return AlarmType.Unknown;
    }
}
