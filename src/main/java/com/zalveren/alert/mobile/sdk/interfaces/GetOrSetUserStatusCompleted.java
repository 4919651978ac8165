/*
 * Callback shared by the get and set cases, receiving a GetOrSetUserStatusAsyncCompletedEventArgs
 * result and the raising object.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.GetOrSetUserStatusAsyncCompletedEventArgs;

public interface GetOrSetUserStatusCompleted {
    public void onGetOrSetUserStatusCompleted(Object sender, GetOrSetUserStatusAsyncCompletedEventArgs args);
}
