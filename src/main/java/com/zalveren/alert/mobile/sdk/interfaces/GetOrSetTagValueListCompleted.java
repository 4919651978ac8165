/*
 * Callback shared by the get and set cases, receiving a
 * GetOrSetTagValueListAsyncCompletedEventArgs result and the raising object.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.GetOrSetTagValueListAsyncCompletedEventArgs;

public interface GetOrSetTagValueListCompleted {
    public void onGetOrSetTagValueListCompleted(Object sender, GetOrSetTagValueListAsyncCompletedEventArgs args);
}
