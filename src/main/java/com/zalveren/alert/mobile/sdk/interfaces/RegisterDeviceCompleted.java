/*
 * Callback that receives a RegisterDeviceAsyncCompletedEventArgs result together with the object
 * that raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.RegisterDeviceAsyncCompletedEventArgs;

public interface RegisterDeviceCompleted {
    public void onRegisterDeviceCompleted(Object sender, RegisterDeviceAsyncCompletedEventArgs args);
}
