/*
 * Callback that receives a GetAlarmAsyncCompletedEventArgs result together with the object that
 * raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.GetAlarmAsyncCompletedEventArgs;

public interface GetAlarmCompleted {
    public void onGetAlarmCompleted(Object sender, GetAlarmAsyncCompletedEventArgs args);
}
