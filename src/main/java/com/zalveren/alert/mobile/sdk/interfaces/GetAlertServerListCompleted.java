/*
 * Callback whose single method, onGetServerListCompleted, receives a
 * GetAlertServerListAsyncCompletedEventArgs result and the raising object.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.GetAlertServerListAsyncCompletedEventArgs;

public interface GetAlertServerListCompleted {
    public void onGetServerListCompleted(Object sender, GetAlertServerListAsyncCompletedEventArgs args);
}
