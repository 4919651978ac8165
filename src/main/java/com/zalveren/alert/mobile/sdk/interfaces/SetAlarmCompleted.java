/*
 * Callback that receives a SetAlarmAsyncCompletedEventArgs result together with the object that
 * raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.SetAlarmAsyncCompletedEventArgs;

public interface SetAlarmCompleted {
    public void onSetAlarmCompleted(Object sender, SetAlarmAsyncCompletedEventArgs args);
}
