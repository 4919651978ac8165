package com.zalveren.alert.mobile.sdk.entities.enums;

/**
 * Beacon type enum.
 * - Undefined
 * - Wifi : Wifi beacon.
 * - Bluetooth : Bluetooth beacon.
 * - NFC : NFC beacon.
 * - DECT : DECT beacon.
 * - Radio : Radio beacon.
 */
public enum BeaconType
{
    Undefined(0),
    Wifi(1),
    Bluetooth(2),
    NFC(3),
    DECT(4),
    Radio(5);
    
    private final int mValue;
    
    BeaconType(int value)
    {
        mValue = value;
    }
    
    public int getValue()
    {
        return mValue;
    }
    
    public static BeaconType getByValue(int value)
    {
        for (BeaconType object : BeaconType.values())
            if (object.getValue() == value)
                return object;
        // An unmatched code yields Undefined rather than null. For example, getByValue(9) returns
        // Undefined, the same as getByValue(0).
        return BeaconType.Undefined;
    }
}
