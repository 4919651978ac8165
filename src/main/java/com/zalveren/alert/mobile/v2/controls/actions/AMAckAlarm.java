/*
 * An action with no fields of its own beyond those of AMAction.
 */
package com.zalveren.alert.mobile.v2.controls.actions;

/**
 * Ack alarm
 * 
 */
public class AMAckAlarm extends AMAction {

    public AMAckAlarm() {
    }
}
