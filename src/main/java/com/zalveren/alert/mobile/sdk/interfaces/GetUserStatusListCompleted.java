/*
 * Callback that receives a GetUserStatusListAsyncCompletedEventArgs result together with the
 * object that raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.GetUserStatusListAsyncCompletedEventArgs;

public interface GetUserStatusListCompleted {
    public void onGetUserStatusListCompleted(Object sender, GetUserStatusListAsyncCompletedEventArgs args);
}
