package com.zalveren.alert.mobile.sdk.entities.enums;

/**
 * WiFi connection direction enum.
 * It defines which side can initiate the connection.
 */
public enum WifiConnectionDirection
{
    /**
     * There are no explicit codes, so reordering constants changes their ordinal() values.
     */
    None,
    DeviceToAlert,
    AlertToDevice,
    Both
}
