package com.ralvenex.myco.alertindicator;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.ralvenex.myco.internal.extensions.AlertIndicatorController;

/**
 * A class for interacting with the Alert Indicator LED
 */
public class AlertIndicator {

    /**
     * Factory Method for creating an instance of this class.
     *
     * @param context {@link Context} of the calling Activity or Application.
     * @return Instance of AlertIndicator
     */
    public static AlertIndicator createInstance(Context context){
        return new AlertIndicator(context);
    }

    private Context mContext;
    private AlertIndicatorController mAlertIndicatorController;

    AlertIndicator(Context context) {
        mContext = context;

        // Below Android Q the direct controller is tried; from Q on the field is always null, so
        // every call goes through the broadcast in setLed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            mAlertIndicatorController = getAlertIndicatorController(context);
        }else{
            // Newer Android versions use the broadcast approach instead of the controller.
            mAlertIndicatorController = null;
        }
    }

    /**
     * Any exception leaves the field null, which makes the public methods fall back to the
     * broadcast path instead of failing. This is called from the constructor, so an override runs
     * before subclass fields are set.
     */
    AlertIndicatorController getAlertIndicatorController(Context context){
        try {
            return AlertIndicatorController.get(context);
        }catch (Exception e){
            // On other devices/OS versions etc. getting the controller might fail so just return null;
            Log.w("AlertIndicator", "Unable to get the LED controller, are you not using an Ascom Myco 3?");
            return null;
        }
    }


    /**
     * A new configuration per call means no value from an earlier send carries over.
     */
    LedConfiguration getLedConfiguration(){
       return new LedConfiguration();
    }

    /**
     * Each configure call writes its own key, so their order does not matter. The result is that
     * of sendLedConfigurations, which is always true.
     */
    private boolean setLed(int firstColor, int secondColor, int onTime, int offTime){
        LedConfiguration ledConfiguration = getLedConfiguration();

        ledConfiguration.configureRgb(firstColor);

        ledConfiguration.configureAlternateRgb(secondColor);

        ledConfiguration.configureOnPeriodMs(onTime);

        ledConfiguration.configureOffPeriodMs(offTime);

        return LedConfiguration.sendLedConfigurations(mContext, ledConfiguration);
    }

    /**
     * Method for setting the alert of the LED to a single color.
     *
     * @param color The color as Android integer, you can use {@link Color} to convert java.awt RGB values or
     *              {@link AscomLedColors} for a few safe predefined colors.
     * @param onTime The time in ms the led should be turned on.
     * @param offTime The time in ms the led should be turned off.
     * @return true if the configuration was sent successfully. This does inherently not guarantee the led was set successfully.
     */
    public boolean setSingleColorLed(int color, int onTime, int offTime){
        // On this path the result comes from the controller; without it the result is always true.
        if (mAlertIndicatorController != null){
            return mAlertIndicatorController.setLed(color, onTime, offTime);
        }else{
            // Color.TRANSPARENT (0) as the alternate color keeps the single color from alternating
            // with another.
            return setLed(color,  Color.TRANSPARENT, onTime, offTime);
        }
    }

    /**
     * Method for setting the alert of the LED to two alternating colors.
     *
     * @param firstColor The first color as Android integer, you can use {@link Color} to convert java.awt RGB values or
     *              {@link AscomLedColors} for a few safe predefined colors.
     * @param secondColor The second color as Android integer, you can use {@link Color} to convert java.awt RGB values or
     *              {@link AscomLedColors} for a few safe predefined colors.
     * @param onTime The time in ms the led should be turned on.
     * @param offTime The time in ms the led should be turned off.
     * @return true if the configuration was sent successfully. This does inherently not guarantee the led was set successfully.
     */
    public boolean setMultiColorLed(int firstColor, int secondColor, int onTime, int offTime){

        if (mAlertIndicatorController != null){
            return mAlertIndicatorController.setLed(firstColor, secondColor, onTime, offTime);
        }else{
            return setLed(firstColor, secondColor, onTime, offTime);
        }
    }

    /**
     * Method for turning the LED alert off.
     * @return true if the configuration was sent successfully. This does inherently not guarantee the led was set successfully.
     */
    public boolean turnOffLed(){
        // Color 0 equals Color.TRANSPARENT, sent with zero on and off periods; this takes
        // whichever path the other setters take.
        return setSingleColorLed(0,0,0);
    }

}
