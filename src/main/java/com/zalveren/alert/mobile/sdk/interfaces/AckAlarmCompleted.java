/*
 * Callback that receives an AckAlarmAsyncCompletedEventArgs result together with the object that
 * raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.AckAlarmAsyncCompletedEventArgs;

public interface AckAlarmCompleted {
    public void onAckAlarmCompleted(Object sender, AckAlarmAsyncCompletedEventArgs args);
}
