package com.zalveren.alert.mobile.sdk.entities;

import com.google.gson.annotations.SerializedName;
import com.zalveren.alert.mobile.sdk.entities.enums.BeaconType;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Beacon with its id, name, coordinate and accuracy
 */
public class Beacon implements Serializable {
    public static final String ID = "ID";
    public static final String OID = "OID";
    public static final String NAME = "NAME";
    public static final String TYPE = "TYPE";
    public static final String DATE = "DATE";
    public static final String COORDINATE = "COORDINATE";
    public static final String ACCURACY = "ACCURACY";

    /**
     * Gson maps each annotated field to the key named here, so renaming a field keeps the JSON the
     * same.
     */
    @SerializedName("Id")
    private String _id;
    @SerializedName("OId")
    private String _oid;
    @SerializedName("Name")
    private String _name;
    @SerializedName("Type")
    private BeaconType _type;
    /**
     * These two fields have no SerializedName, so Gson uses the field names themselves as keys.
     * _typeInt is not derived from _type; setting one leaves the other unchanged.
     */
    private int _typeInt;
    private String _typeStr;

    @SerializedName("Date")
    private Calendar _date;
    @SerializedName("Coordinate")
    private String _coordinate;
    /**
     * Stays 0.0 when never set, which cannot be told apart from a real accuracy of 0.
     */
    @SerializedName("Accuracy")
    private double _accuracy;

    /**
     * Getter for Id
     *
     * @return Id
     */
    public String getId() {
        return _id;
    }

    /**
     * Setter for Id
     *
     * @param id Id
     */
    public void setId(String id) {
        _id = id;
    }

    /**
     * Getter for OId
     *
     * @return OId
     */
    public String getOId() {
        return _oid;
    }

    /**
     * Setter for OId
     *
     * @param oid OId
     */
    public void setOId(String oid) {
        _oid = oid;
    }

    /**
     * Getter for Name
     *
     * @return Name
     */
    public String getName() {
        return _name;
    }

    /**
     * Setter for Name
     *
     * @param name Name
     */
    public void setName(String name) {
        _name = name;
    }

    /**
     * Getter for Type
     *
     * @return Type
     */
    public String getType() {
        // Returns the enum's text, not the BeaconType, and throws NullPointerException until a
        // type is set. Both constructors leave the type null.
        return _type.toString();
    }

    /**
     * Setter for Type
     *
     * @param type Type
     */
    public void setType(BeaconType type) {
        _type = type;
    }

    /**
     * Getter for TypeInt
     *
     * @return TypeInt
     */
    public int getTypeInt() {
        return _typeInt;
    }

    /**
     * Setter for TypeInt
     *
     * @param typeInt TypeInt
     */
    public void setTypeInt(int typeInt) {
        _typeInt = typeInt;
    }

    /**
     * Getter for Date
     *
     * @return Date
     */
    public Calendar getDate() {
        // Returns the stored Calendar, so changes made by the caller alter this beacon.
        return _date;
    }

    /**
     * Setter for Date
     *
     * @param date Date
     */
    public void setDate(Calendar date) {
        _date = date;
    }

    /**
     * Getter for Coordinate
     *
     * @return Coordinate
     */
    public String getCoordinate() {
        return _coordinate;
    }

    /**
     * Setter for Coordinate
     *
     * @param coord Coordinate
     */
    public void setCoordinate(String coord) {
        _coordinate = coord;
    }

    /**
     * Getter for Accuracy
     *
     * @return Accuracy
     */
    public double getAccuracy() {
        return _accuracy;
    }

    /**
     * Setter for Accuracy
     *
     * @param accuracy Accuracy
     */
    public void setAccuracy(double accuracy) {
        _accuracy = accuracy;
    }

    /**
     * Constructor
     * @param id Id
     */
    public Beacon(String id) {
        // Only the id is set; other fields stay null and accuracy stays 0.0.
        _id = id;
    }

    /***
     * Default constructor
     */
    public Beacon() {

    }

    @Override
    public String toString() {
        // Shows only Id and Name, and null values print as null.
        return "{Id:" + _id +
                ", Name:" + _name +
                "}";
    }
}
