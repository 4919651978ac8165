/*
 * Defines shared string constants, each value being its constant name in lowercase.
 */
package com.zalveren.alert.mobile.sdk.helpers;

public class Constants {
    public static final String DEVICE_REGISTRATION_ID = "device_registration_id";
    public static final String PUSHY_REGISTRATION_ID = "pushy_registration_id";
}
