/*
 * Callback that receives an AckAlarmListAsyncCompletedEventArgs result together with the object
 * that raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.AckAlarmListAsyncCompletedEventArgs;

public interface AckAlarmListCompleted {
    public void onAckAlarmListCompleted(Object sender, AckAlarmListAsyncCompletedEventArgs args);
}
