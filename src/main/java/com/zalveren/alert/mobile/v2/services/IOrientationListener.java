package com.zalveren.alert.mobile.v2.services;

/**
 * Define listener when orientation changed
 */
public interface IOrientationListener {

    /**
     * Raise when orientation changed
     * @param azimut
     * @param pitch
     * @param roll
     */
    void onOrientationChanged(float azimut, float pitch, float roll);

    /**
     * Raised when wearer is man down
     */
    void onManDown();

    /**
     * Raised when wearer is man up
     */
    void onManUp();
}
