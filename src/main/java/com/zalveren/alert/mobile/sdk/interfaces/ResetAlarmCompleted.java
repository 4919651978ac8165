/*
 * Two-step callback: one method receives the AlarmType when the operation starts, and the other
 * receives its ResetAlarmAsyncCompletedEventArgs result, each with the raising object.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;
import com.zalveren.alert.mobile.sdk.events.ResetAlarmAsyncCompletedEventArgs;

public interface ResetAlarmCompleted {
    public void onResetAlarmStarted(Object sender, AlarmType alarmType);
    public void onResetAlarmCompleted(Object sender, ResetAlarmAsyncCompletedEventArgs args);
}
