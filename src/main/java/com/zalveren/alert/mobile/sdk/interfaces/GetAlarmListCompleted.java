/*
 * Callback that receives a GetAlarmListAsyncCompletedEventArgs result together with the object
 * that raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.GetAlarmListAsyncCompletedEventArgs;

public interface GetAlarmListCompleted {
    public void onGetAlarmListCompleted(Object sender, GetAlarmListAsyncCompletedEventArgs args);
}
