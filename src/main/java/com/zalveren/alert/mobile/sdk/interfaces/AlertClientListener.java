/*
 * Listener with nine callbacks, each receiving the raising object plus one payload: six take an
 * Alarm, two take an AlertEvent and one takes a ServiceMessage. An implementer must provide every
 * one of them, even those it ignores, since the interface declares no default methods.
 */
package com.zalveren.alert.mobile.sdk.interfaces;

import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.AlertEvent;
import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;

public interface AlertClientListener {
    public void onAlarm(Object sender, Alarm a);
    public void onAlarmReset(Object sender, Alarm a);
    public void onAlarmAck(Object sender, Alarm a);
    public void onAlarmInformation(Object sender, Alarm a);
    public void onAlarmInformationReset(Object sender, Alarm a);
    public void onAlarmInformationAck(Object sender, Alarm a);
    public void onAlertEvent(Object sender, AlertEvent alertEvent);
    public void onAlertEventReset(Object sender, AlertEvent alertEvent);
    public void onServiceMessage(Object sender, ServiceMessage message);
}
