/*
 * Two-step callback: one method receives the AlarmType when the operation starts, and the other
 * receives its CreateAlarmAsyncCompletedEventArgs result, each with the raising object.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;
import com.zalveren.alert.mobile.sdk.events.CreateAlarmAsyncCompletedEventArgs;

public interface CreateAlarmCompleted {
    public void onCreateAlarmStarted(Object sender, AlarmType alarmType);
    public void onCreateAlarmCompleted(Object sender, CreateAlarmAsyncCompletedEventArgs args);
}
