/*
 * Callback that receives a CommentAlarmAsyncCompletedEventArgs result together with the object
 * that raised it.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.events.CommentAlarmAsyncCompletedEventArgs;

public interface CommentAlarmCompleted {
    public void onCommentAlarmCompleted(Object sender, CommentAlarmAsyncCompletedEventArgs args);
}
