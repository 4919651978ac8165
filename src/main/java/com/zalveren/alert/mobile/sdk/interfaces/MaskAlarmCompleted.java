/*
 * Callback that receives a MaskAlarmAsyncCompletedEventArgs result together with the object that
 * raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.MaskAlarmAsyncCompletedEventArgs;

public interface MaskAlarmCompleted {
    public void onMaskAlarmCompleted(Object sender, MaskAlarmAsyncCompletedEventArgs args);
}
