/*
 * Callback that receives a GetPatrolAsyncCompletedEventArgs result together with the object that
 * raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.GetPatrolAsyncCompletedEventArgs;

public interface GetPatrolCompleted {
    public void onGetPatrolCompleted(Object sender, GetPatrolAsyncCompletedEventArgs args);
}
