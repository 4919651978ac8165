/*
 * Rounds a double to the given decimal places by scaling, rounding, then unscaling.
 */
package com.zalveren.alert.mobile.sdk.helpers;

public class MathUtils {
    public static double roundAvoid(double value, int places) {
        double scale = Math.pow(10, places);
        return Math.round(value * scale) / scale;
    }
}
