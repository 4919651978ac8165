/*
 * Callback handed an AckCallAsyncCompletedEventArgs result along with the raising object.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.AckCallAsyncCompletedEventArgs;

public interface AckCallCompleted {
    public void onAckCallCompleted(Object sender, AckCallAsyncCompletedEventArgs args);
}
