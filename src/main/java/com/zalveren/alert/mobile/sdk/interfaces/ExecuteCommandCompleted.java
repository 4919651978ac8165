/*
 * Callback that receives an ExecuteCommandAsyncCompletedEventArgs result together with the object
 * that raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.ExecuteCommandAsyncCompletedEventArgs;

public interface ExecuteCommandCompleted {
    public void onExecuteCommandCompleted(Object sender, ExecuteCommandAsyncCompletedEventArgs args);
}
