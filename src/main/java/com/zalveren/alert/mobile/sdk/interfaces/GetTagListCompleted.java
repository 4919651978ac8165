/*
 * Callback that receives a GetTagListAsyncCompletedEventArgs result together with the object that
 * raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.GetTagListAsyncCompletedEventArgs;

public interface GetTagListCompleted {
    public void onGetTagListCompleted(Object sender, GetTagListAsyncCompletedEventArgs args);
}
