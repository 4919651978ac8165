/*
 * Describes a patrol route. It holds an id, a name and a type, a path type text, and two optional
 * intervals, each paired with its own flag. It also holds the list of beacon entries that make up
 * the route. Values arrive either through Gson, using the annotated keys, or through the
 * constructors, which chain to Patrol(int) for the id and assign the rest directly. toString
 * prints only the id and the name.
 */
package com.zalveren.alert.mobile.sdk.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Patrol implements Serializable {
    private static final Logger Log = LogManager.getLogger(Patrol.class.getName());

    /**
     * Each of these key constants has its own name as its value; this class does not read them.
     */
    public static final String ID = "ID";
    public static final String SITE_ID = "SITE_ID";
    public static final String NAME = "NAME";
    public static final String PATH_TYPE_STR = "PATH_TYPE_STR";
    public static final String INTERVAL_FULL = "INTERVAL_FULL";
    public static final String HAS_INTERVAL_FULL = "HAS_INTERVAL_FULL";
    public static final String INTERVAL_FIRST = "INTERVAL_FIRST";
    public static final String HAS_INTERVAL_FIRST = "HAS_INTERVAL_FIRST";
    public static final String BEACON_LIST = "BEACON_LIST";
    public static final String TYPE = "TYPE";

    /**
     * No constructor takes the type, so a constructed patrol has type 0 until setType is called or
     * Gson fills it.
     */
    @SerializedName("Type")
    private int _type;
    @SerializedName("Id")
    private int _id;
    @SerializedName("Name")
    private String _name;
    // Тип пути обхода
    @SerializedName("PathTypeStr")
    private String _pathTypeStr;
    // Флаг полного интервала
    @SerializedName("HasIntervalFull")
    private boolean _hasIntervalFull;
    // Полный интервал
    @SerializedName("IntervalFull")
    private int _intervalFull;
    // Флаг первоначального интервала
    @SerializedName("HasIntervalFirst")
    private boolean _hasIntervalFirst;
    // Первоначальный интервал
    @SerializedName("IntervalFirst")
    private int _intervalFirst;
    // Список биконов, входящий в маршрут
    @SerializedName("PatrolsBeacons")
    private List<Patrol_Beacon> _patrolsBeacons;

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        this._id = id;
    }

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        this._type = type;
    }

    /**
     * Returns the stored list itself, or null if none was given. Changes made through it alter
     * this patrol.
     */
    public List<Patrol_Beacon> getPatrolsBeacons() {
        return _patrolsBeacons;
    }

    public void setPatrolsBeacons(List<Patrol_Beacon> _patrolsBeacons) {
        this._patrolsBeacons = _patrolsBeacons;
    }

    /**
     * Each interval is stored independently of its Has flag, and nothing here links the two. An
     * interval may therefore be non-zero while its flag is false.
     */
    public int getIntervalFull() {
        return _intervalFull;
    }

    public void setIntervalFull(int _intervalFull) {
        this._intervalFull = _intervalFull;
    }

    public int getIntervalFirst() {
        return _intervalFirst;
    }

    public void setIntervalFirst(int _intervalFirst) {
        this._intervalFirst = _intervalFirst;
    }

    public String getPathTypeStr() {
        return _pathTypeStr;
    }

    public void setPathTypeStr(String _pathTypeStr) {
        this._pathTypeStr = _pathTypeStr;
    }

    public String getName() {
        return _name;
    }

    public void setName(String _name) {
        this._name = _name;
    }

    public boolean getHasIntervalFull() {
        return _hasIntervalFull;
    }

    public void setHasIntervalFull(boolean _hasIntervalFull) {
        this._hasIntervalFull = _hasIntervalFull;
    }

    public boolean getHasIntervalFirst() {
        return _hasIntervalFirst;
    }

    public void setHasIntervalFirst(boolean _hasIntervalFirst) {
        this._hasIntervalFirst = _hasIntervalFirst;
    }

    /**
     * Only the id is set. Name, path type and beacon list stay null, both flags stay false and
     * both intervals stay 0.
     */
    public Patrol(int id) {
        this._id = id;
    }

    public Patrol(int id, String name) {
        this(id);
        this._name = name;
    }

    /**
     * Every value is stored as given. The beacon list is kept by reference, and nothing checks
     * that its entries carry this patrol's id.
     */
    public Patrol(int id,
                  String name,
                  String pathTypeStr,
                  boolean hasIntervalFull,
                  int intervalFull,
                  boolean hasIntervalFirst,
                  int intervalFirst,
                  List<Patrol_Beacon>  patrolsBeacons) {
        this(id);
        this._name = name;
        this._pathTypeStr = pathTypeStr;
        this._hasIntervalFull = hasIntervalFull;
        this._intervalFull = intervalFull;
        this._hasIntervalFirst = hasIntervalFirst;
        this._intervalFirst = intervalFirst;
        this._patrolsBeacons = patrolsBeacons;
    }

    /**
     * Route details are left out, so a patrol with id 5 and no name prints "{Id:5, Name:null}".
     */
    @Override
    public String toString() {
        return "{" +
                "Id:" + _id +
                ", Name:" + _name +
                '}';
    }
}
