/*
 * Callback contract through which a security timer reports, for its own site id and alarm type,
 * the countdown lifecycle, each state change, and the progress of alarm create and reset requests.
 * A single implementation can therefore serve timers for several sites.
 */
package com.zalveren.alert.mobile.v2.timers;

import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;

public interface OnSecurityTimerListener {
	
	void onTimerStart(final long siteId, final AlarmType alarmType, final int seconds);
	void onTimerTick(final long siteId, final AlarmType alarmType, final int secondsLeft);
	
	void onTimerAbort(final long siteId, final AlarmType alarmType);
	void onTimerFinish(final long siteId, final AlarmType alarmType);
	
	void onStateChanged(final long siteId, final AlarmType alarmType, final SecurityTimerState state);
	
	void onAlarmSending(final long siteId, final AlarmType alarmType);
	/**
	 * success carries the request result. onAlarmSendError is used instead when the completion
	 * holds an error or the request throws while being set up.
	 */
	void onAlarmSent(final long siteId, final AlarmType alarmType, final boolean success);
	void onAlarmSendError(final long siteId, final AlarmType alarmType, final Exception e);
	
	void onAlarmReseting(final long siteId, final AlarmType alarmType);
	void onAlarmReseted(final long siteId, final AlarmType alarmType, final boolean success);
	void onAlarmResetError(final long siteId, final AlarmType alarmType, final Exception e);
	
}
