/*
 * Callback that receives a GetTagGroupListAsyncCompletedEventArgs result together with the object
 * that raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.GetTagGroupListAsyncCompletedEventArgs;

public interface GetTagGroupListCompleted {
    public void onGetTagGroupListCompleted(Object sender, GetTagGroupListAsyncCompletedEventArgs args);
}
