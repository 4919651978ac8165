package com.ralvenex.myco.alertindicator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class to help setting LED configuration for colors
 */
class LedConfiguration {

    /** package the broadcast is sent to */
    protected static final String PACKAGE_NAME = "com.ralvenex.myco.extensions";

    /** permission a receiver must hold to receive this broadcast */
    protected static final String PERMISSION_RECEIVE_LED_CONFIGURATION =
            "com.ralvenex.myco.alertindicator.permission.RECEIVE_LED_CONFIGURATIONS";

    /** string for the action associated with this broadcast */
    protected static final String ACTION_CONFIGURE_LED =
            "com.ralvenex.myco.alertindicator.action.CONFIGURE_LED";

    /** Keys used for putting LED configurations into a {@link Bundle} */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ConfigurationKeys {

        /** key for putting the {@link Bundle} containing other configuration keys into the intent */
        String KEY_LED_CONFIGURATION = "key_led_configurations";

        /** key for putting the Alarm Indicator LED RGB color into the {@link Bundle} */
        String KEY_LED_RGB = "key_led_rgb";

        /** key for putting the Alarm Indicator LED Alternate RGB color into the {@link Bundle} */
        String KEY_LED_ALTERNATE_RGB = "key_led_alternate_rgb";

        /** key for putting the Alarm Indicator LED ON period (ms) into the {@link Bundle} */
        String KEY_LED_ON_PERIOD_MS = "key_led_on";

        /** key for putting the Alarm Indicator LED OFF period (ms) into the {@link Bundle} */
        String KEY_LED_OFF_PERIOD_MS = "key_led_off";

    }

    protected static final int NOT_USED = 0;

    private Bundle mBundle;

    /**
     * Starts with an empty Bundle, so every getter returns 0 until the matching configure call is
     * made.
     */
    LedConfiguration() {
        mBundle = new Bundle();
    }

    /**
     * Keeps the given Bundle itself rather than a copy, so configure calls write into the caller's
     * Bundle. A null Bundle fails at the first configure or get call.
     */
    LedConfiguration(Bundle bundle) {
        mBundle = bundle;
    }

    /**
     * Configures an RGB color into the LED configuration.
     *
     * @param rgb an integer representing the RGB color: see Android's {@link Color} class
     */
    void configureRgb(int rgb) {
        mBundle.putInt(ConfigurationKeys.KEY_LED_RGB, rgb);
    }

    /**
     * Configures an alternate RGB color into the LED configuration.
     *
     * @param rgb an integer representing the RGB color: see Android's {@link Color} class
     */
    void configureAlternateRgb(int rgb) {
        mBundle.putInt(ConfigurationKeys.KEY_LED_ALTERNATE_RGB, rgb);
    }

    /**
     * Configures the time that the LED should be ON when flashing
     *
     * @param msOn number of milli-seconds that the LED should be ON
     */
    void configureOnPeriodMs(int msOn) {
        mBundle.putInt(ConfigurationKeys.KEY_LED_ON_PERIOD_MS, msOn);
    }

    /**
     * Configures the time that the LED should be OFF when flashing
     *
     * @param msOff number of milli-seconds that the LED should be OFF
     */
    void configureOffPeriodMs(int msOff) {
        mBundle.putInt(ConfigurationKeys.KEY_LED_OFF_PERIOD_MS, msOff);
    }

    /**
     * Returns the configured RGB color.
     *
     * @return an integer representing the RGB color: see Android's {@link Color} class
     */
    public int getConfiguredRgb() {
        // Bundle.getInt returns 0 for a missing key, so an unset value and an explicit 0
        // (Color.TRANSPARENT, or a zero period) cannot be told apart.
        return mBundle.getInt(ConfigurationKeys.KEY_LED_RGB);
    }

    /**
     * Returns the configured alternate RGB color.
     *
     * @return an integer representing the RGB color: see Android's {@link Color} class
     */
    public int getConfiguredAlternateRgb() {
        return mBundle.getInt(ConfigurationKeys.KEY_LED_ALTERNATE_RGB);
    }

    /**
     * Returns the configured ON period for flashing led
     *
     * @return milli-seconds that the LED should be ON when flashing
     */
    public int getConfiguredOnPeriodMs() {
        return mBundle.getInt(ConfigurationKeys.KEY_LED_ON_PERIOD_MS);
    }

    /**
     * Returns the configured OFF period for flashing led
     *
     * @return milli-seconds that the LED should be OFF when flashing
     */
    public int getConfiguredOffPeriodMs() {
        return mBundle.getInt(ConfigurationKeys.KEY_LED_OFF_PERIOD_MS);
    }

    /**
     * Gets the {@link Bundle} containing all the relevant LED configuration configurations
     *
     * @return the {@link Bundle} holding this configuration
     */
    Bundle toBundle() {
        // Returns the internal Bundle itself, so later configure calls change this same object.
        return mBundle;
    }

    /**
     * Sends a broadcast to the LED controller for configuring the current LED settings
     *
     * @param context Context for interacting with the Android environment
     * @param ledConfiguration the LED configuration. Can be generated elsewhere and passed in
     * @return always true once the broadcast has been sent
     */
    public static boolean sendLedConfigurations(Context context, LedConfiguration ledConfiguration){
        Intent configureLedIntent = new Intent(ACTION_CONFIGURE_LED);
        // All values sit in one nested Bundle under KEY_LED_CONFIGURATION, not as separate extras.
        // A receiver must read that key first.
        configureLedIntent.putExtra(ConfigurationKeys.KEY_LED_CONFIGURATION, ledConfiguration.toBundle());
        // Limits delivery to that single package; receivers in other apps never get the intent.
        configureLedIntent.setPackage(PACKAGE_NAME);
        // Only receivers holding PERMISSION_RECEIVE_LED_CONFIGURATION get the broadcast.
        // sendBroadcast is asynchronous and does not report whether any receiver exists.
        context.sendBroadcast(configureLedIntent, PERMISSION_RECEIVE_LED_CONFIGURATION);
        // Always true, whether or not a receiver handled the configuration.
        return true;
    }
}
