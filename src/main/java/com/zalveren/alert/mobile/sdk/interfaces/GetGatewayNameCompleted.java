/*
 * Callback whose single method, onGetAlertGatewayNameCompleted, receives a
 * GetGatewayNameAsyncCompletedEventArgs result and the raising object.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.GetGatewayNameAsyncCompletedEventArgs;

public interface GetGatewayNameCompleted {
    public void onGetAlertGatewayNameCompleted(Object sender, GetGatewayNameAsyncCompletedEventArgs args);
}
