package com.zalveren.alert.mobile.v2.services;

/**
 * Define listener following accelerometer changed.
 */
public interface IAccelerometerListener {

    /**
     * Raised when accelerometer has been changed
     * @param x
     * @param y
     * @param z
     */
    void onAccelerationChanged(float x, float y, float z);

    /**
     * Raised when wearer is moving
     */
    void onMove();

    /**
     * Raised when wearer is not moving
     */
    void onNotMove();

}
