package com.zalveren.alert.mobile.v2.services;

import android.location.Location;
import android.net.wifi.ScanResult;

import java.util.List;

import org.altbeacon.beacon.Beacon;

/**
 * Contract for the sensor and beacon side of the alert service: GPS location, accelerometer,
 * orientation, Bluetooth beacons and Wi-Fi scan results. Each source has its own start and stop
 * pair and an isListening query. The accelerometer and orientation sources also accept listeners,
 * which get raw readings plus move/not-move or man-down/man-up events. Only those two start
 * methods return a boolean.
 */
public interface IAlertSecurityService {

    // region GPS

    /**
     * Test if support GPS on this device
     * @return
     */
    boolean isSupportGps();

    /**
     * Test if GPS is listening
     * @return
     */
    boolean isListeningGps();

    /**
     * Start listening GPS
     */
    void startListeningGps();

    /**
     * Stop listening GPS
     */
    void stopListeningGps();

    /**
     * Get current GPS location
     * @return
     */
    Location getGpsLocation();

    // endregion

    // region Accelerometer

    /**
     * Test if support accelerometer on this device
     * @return
     */
    boolean isSupportAccelerometer();

    /**
     * Test if Accelerometer is listening
     * @return
     */
    boolean isListeningAccelerometer();

    /**
     * Start listening Accelerometer
     */
    boolean startListeningAccelerometer();

    /**
     * Stop listening Accelerometer
     */
    void stopListeningAccelerometer();

    /**
     * Attach Accelerometer listener
     * @param listener
     */
    void addAccelerometerListener(IAccelerometerListener listener);

    /**
     * Remove Accelerometer listener
     * @param listener
     */
    void removeAccelerometerListener(IAccelerometerListener listener);

    // endregion

    // region Orientation

    /**
     * Test if support orientation on this device
     * @return
     */
    boolean isSupportOrientation();

    /**
     * Test if Orientation is listening
     * @return
     */
    boolean isListeningOrientation();

    /**
     * Start listening orientation
     */
    boolean startListeningOrientation();

    /**
     * Stop listening orientation
     */
    void stopListeningOrientation();

    /**
     * Attach Orientation listener
     * @param listener
     */
    void addOrientationListener(IOrientationListener listener);

    /**
     * Remove Orientation listener
     * @param listener
     */
    void removeOrientationListener(IOrientationListener listener);

    // endregion

    // region Bluetooth

    /**
     * Test if application is listening bluetooth
     * @return
     */
    boolean isListeningBluetooth();

    /**
     * Start listening bluetooth
     */
    void startListeningBluetooth();

    /**
     * Stop listening bluetooth
     */
    void stopListeningBluetooth();

    /**
     * Get closest BLE beacon
     * @return
     */
    Beacon getClosestBluetoothBeacon();

    /**
     * Get all BLE beacon list
     * @return
     */
    List<Beacon> getBluetoothBeaconList();
    // endregion

    // region Wifi

    /**
     * Test if application is scanning WIFI
     * @return
     */
    boolean isListeningWifi();

    /**
     * Start scanning wifi beacons
     */
    void startListeningWifi();

    /**
     * Stop scanning wifi beacons
     */
    void stopListeningWifi();

    /**
     * The current connected WIFI beacon
     * @return
     */
    ScanResult getConnectedWifiBeacon();

    /**
     * The closest wifi beacon around
     * @return
     */
    ScanResult getClosestWifiBeacon();

    /**
     * Get all wifi beacon list
     * @return
     */
    List<ScanResult> getWifiBeaconList();


    // endregion
}
