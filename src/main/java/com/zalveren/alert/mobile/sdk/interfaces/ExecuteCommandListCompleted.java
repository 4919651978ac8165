/*
 * Callback that receives an ExecuteCommandListAsyncCompletedEventArgs result together with the
 * object that raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.ExecuteCommandListAsyncCompletedEventArgs;

public interface ExecuteCommandListCompleted {
    public void onExecuteCommandListCompleted(Object sender, ExecuteCommandListAsyncCompletedEventArgs args);
}
