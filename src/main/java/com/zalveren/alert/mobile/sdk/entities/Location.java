/*
 * Holds one geographic fix together with the beacons seen with it, and renders it as JSON-style
 * text. Every constructor stores the time in a UTC calendar and starts an empty ArrayList of
 * beacons, which addBeacon and removeBeacon then edit. The coordinates come either from raw
 * numbers or from an Android platform location. Gson maps each field to the capitalized key in its
 * annotation. isEmpty treats a fix whose latitude, longitude and altitude are all zero as having
 * no position.
 */
package com.zalveren.alert.mobile.sdk.entities;

import com.google.gson.annotations.SerializedName;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Location implements Serializable {
    private static final Logger Log = LogManager.getLogger(Location.class.getName());

    /**
     * Each of these key constants has its own name as its value; nothing in this class reads them.
     */
    public static final String TAG_ID = "TAG_ID";
    public static final String SITE_ID = "SITE_ID";
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";
    public static final String ALTITUDE = "ALTITUDE";
    public static final String HORIZONTAL_ACCURACY = "HORIZONTAL_ACCURACY";
    public static final String VERTICAL_ACCURACY = "VERTICAL_ACCURACY";
    public static final String DATE = "DATE";

    @SerializedName("Latitude")
    private double _latitude;
    @SerializedName("Longitude")
    private double _longitude;
    @SerializedName("HorizontalAccuracy")
    private double _horizontalAccuracy;
    @SerializedName("Altitude")
    private double _altitude;
    @SerializedName("VerticalAccuracy")
    private double _verticalAccuracy;
    /**
     * Every constructor sets this, but setDate accepts null; toString then writes an empty date
     * string instead of failing.
     */
    @SerializedName("Date")
    private Calendar _date;
    /**
     * setBeaconList replaces the list object itself, so later addBeacon calls write into whatever
     * list was passed in, and a null list makes them throw NullPointerException.
     */
    @SerializedName("BeaconList")
    private List<Beacon> _beaconList;

    /**
     * All six values are zero, so the result reports isEmpty() true and its date is the epoch
     * instant.
     */
    public Location() {
        this(0, 0, 0, 0, 0, 0);
    }

    public Location(double latitude,
                    double longitude,
                    float horizontalAccuracy,
                    double altitude,
                    float verticalAccuracy,
                    long date) {
        this._latitude = latitude;
        this._longitude = longitude;
        this._horizontalAccuracy = horizontalAccuracy;
        this._altitude = altitude;
        this._verticalAccuracy = verticalAccuracy;
        // The UTC zone only changes how calendar fields read back; the stored instant is exactly
        // the millisecond count given, so 60000 reads as one minute past the epoch in UTC.
        this._date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        this._date.setTimeInMillis(date);
        this._beaconList = new ArrayList<>();
    }

    /**
     * Null is rejected with InvalidParameterException before any getter is called on it.
     */
    public Location(android.location.Location androidLocation) {
        if (androidLocation == null) {
            throw new InvalidParameterException("androidLocation");
        }

        this._latitude = androidLocation.getLatitude();
        this._longitude = androidLocation.getLongitude();
        this._horizontalAccuracy = androidLocation.getAccuracy();
        this._altitude = androidLocation.getAltitude();
        this._verticalAccuracy = androidLocation.getAccuracy();
        this._date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        this._date.setTimeInMillis(androidLocation.getTime());
        this._beaconList = new ArrayList<>();
    }

    public double getLatitude() {
        return _latitude;
    }

    public void setLatitude(double _latitude) {
        this._latitude = _latitude;
    }

    public double getLongitude() {
        return _longitude;
    }

    public void setLongitude(double _longitude) {
        this._longitude = _longitude;
    }

    public double getHorizontalAccuracy() {
        return _horizontalAccuracy;
    }

    public void setHorizontalAccuracy(double _horizontalAccuracy) {
        this._horizontalAccuracy = _horizontalAccuracy;
    }

    public double getAltitude() {
        return _altitude;
    }

    public void setAltitude(double _altitude) {
        this._altitude = _altitude;
    }

    public double getVerticalAccuracy() {
        return _verticalAccuracy;
    }

    public void setVerticalAccuracy(double _verticalAccuracy) {
        this._verticalAccuracy = _verticalAccuracy;
    }

    public Calendar getDate() {
        return _date;
    }

    public void setDate(Calendar _date) {
        this._date = _date;
    }

    /**
     * Returns the live list, not a copy, so edits made through it change this location.
     */
    public List<Beacon> getBeaconList() {
        return _beaconList;
    }

    public void setBeaconList(List<Beacon> _beaconList) {
        this._beaconList = _beaconList;
    }

    /**
     * Null is rejected, but duplicates are not, so the same beacon added twice appears twice.
     */
    public void addBeacon(final Beacon locTag) {
        if (locTag == null) {
            throw new InvalidParameterException("locTag");
        }

        this._beaconList.add(locTag);
    }

    public void removeBeacon(final Beacon locTag) {
        if (locTag == null) {
            throw new InvalidParameterException("locTag");
        }

        // List.remove drops only the first element equal to locTag and leaves the list unchanged
        // when none matches.
        this._beaconList.remove(locTag);
    }

    @Override
    public String toString() {
        // Stays empty when no date is set, which yields "Date":"" in the output.
        String str = "";
        if (_date != null) {
            str = DateUtils.formatDate(_date.getTime());
        }

        StringBuilder builder = new StringBuilder();
        // Numbers use Java's double text, so a latitude of 0 prints as 0.0. The beacon list is not
        // written, and no value is escaped.
        builder.append("{")
                .append("\"Latitude\":").append(_latitude).append(',')
                .append("\"Longitude\":").append(_longitude).append(',')
                .append("\"HorizontalAccuracy\":").append(_horizontalAccuracy).append(',')
                .append("\"Altitude\":").append(_altitude).append(',')
                .append("\"VerticalAccuracy\":").append(_verticalAccuracy).append(',')
                .append("\"Date\":\"").append(str).append("\"")
        .append('}');

        return  builder.toString();
    }

    /**
     * Accuracies and date play no part, and only exact zeros count: latitude 0.0 with longitude
     * 0.0001 is not empty.
     */
    public boolean isEmpty() {
        return (this._latitude == 0 && this._longitude == 0 && this._altitude == 0);
    }
}
