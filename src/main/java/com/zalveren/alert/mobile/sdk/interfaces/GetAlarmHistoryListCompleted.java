/*
 * Callback that receives a GetAlarmHistoryListAsyncCompletedEventArgs result together with the
 * object that raised it, for history queries.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.GetAlarmHistoryListAsyncCompletedEventArgs;

public interface GetAlarmHistoryListCompleted {
    public void onGetAlarmHistoryListCompleted(Object sender, GetAlarmHistoryListAsyncCompletedEventArgs args);
}
