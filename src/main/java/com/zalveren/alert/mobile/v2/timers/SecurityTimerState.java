/*
 * States that the security timers branch on in their countdown and alarm callbacks.
 */
package com.zalveren.alert.mobile.v2.timers;

public enum SecurityTimerState {
	Idle,
	Sending,
	Start,
	InAlarm
}
