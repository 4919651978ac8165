/*
 * Callback that receives an OpenSessionAsyncCompletedEventArgs result together with the object
 * that raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.OpenSessionAsyncCompletedEventArgs;

public interface OpenSessionCompleted {
    public void onOpenSessionCompleted(Object sender, OpenSessionAsyncCompletedEventArgs args);
}
