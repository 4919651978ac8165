/*
 * Callback that receives a GetPatrolListAsyncCompletedEventArgs result together with the object
 * that raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.GetPatrolListAsyncCompletedEventArgs;

public interface GetPatrolListCompleted {
    public void onGetPatrolListCompleted(Object sender, GetPatrolListAsyncCompletedEventArgs args);
}
