/*
 * Callback contract for site alarm traffic: six callbacks take OnAlarmEventArgs, two take
 * OnAlertEventEventArgs and one takes OnServiceMessageEventArgs, each along with a sender.
 * AlarmManager implements it and persists the alarm from every alarm callback whose sender is a
 * Site.
 */
package com.zalveren.alert.mobile.v2.interfaces;

import com.zalveren.alert.mobile.sdk.events.OnAlarmEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlertEventEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnServiceMessageEventArgs;

public interface AlertListener {

    void onAlarm(Object sender, OnAlarmEventArgs args);

    void onAlarmReset(Object sender, OnAlarmEventArgs args);

    void onAlarmAck(Object sender, OnAlarmEventArgs args);

    void onInformationAlarm(Object sender, OnAlarmEventArgs args);

    void onInformationAlarmAck(Object sender, OnAlarmEventArgs args);

    void onInformationAlarmReset(Object sender, OnAlarmEventArgs args);

    void onAlertEvent(Object sender, OnAlertEventEventArgs args);

    void onAlertEventReset(Object sender, OnAlertEventEventArgs args);

    void onServiceMessage(Object sender, OnServiceMessageEventArgs args);

}
