/*
 * Callback that receives a CloseSessionAsyncCompletedEventArgs result together with the object
 * that raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.CloseSessionAsyncCompletedEventArgs;

public interface CloseSessionCompleted {
    public void onCloseSessionCompleted(Object sender, CloseSessionAsyncCompletedEventArgs args);
}
