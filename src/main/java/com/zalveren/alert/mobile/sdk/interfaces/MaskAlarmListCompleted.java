/*
 * Callback that receives a MaskAlarmListAsyncCompletedEventArgs result together with the object
 * that raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.MaskAlarmListAsyncCompletedEventArgs;

public interface MaskAlarmListCompleted {
    public void onMaskAlarmListCompleted(Object sender, MaskAlarmListAsyncCompletedEventArgs args);
}
