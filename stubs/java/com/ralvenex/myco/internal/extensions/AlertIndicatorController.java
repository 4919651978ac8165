package com.ralvenex.myco.internal.extensions;

import android.content.Context;

/**
 * Stand-in for the device's Alert Indicator LED controller (a Myco 3 system API, not served by any registry),
 * written from its caller com.ralvenex.myco.alertindicator.AlertIndicator. This host has no such LED:
 * {@link #get(Context)} fails like on other devices, so AlertIndicator falls back to its broadcast path.
 */
public final class AlertIndicatorController {

    private AlertIndicatorController() {}

    public static AlertIndicatorController get(Context context) {
        throw new UnsupportedOperationException("No alert indicator LED controller on this device");
    }

    public boolean setLed(int color, int onTime, int offTime) {
        return false;
    }

    public boolean setLed(int firstColor, int secondColor, int onTime, int offTime) {
        return false;
    }
}
