/*
 * Holds a connection string and hub name in public, non-final static fields that any code may
 * reassign.
 */
package com.zalveren.alert.mobile.sdk.helpers;

public class NotificationSettings {
    public static String HubListenConnectionString = "Endpoint=sb://notification-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";
    public static String HubName = "AlertMobile";
}
