/*
 * Holds one entry of a patrol route. It links a beacon id to a patrol id and records the entry's
 * order in the route, start and end flags, an interval and, optionally, the full Beacon object.
 * Gson fills the fields from the annotated keys. The constructors chain to the id-only form and
 * then assign the remaining fields.
 */
package com.zalveren.alert.mobile.sdk.entities;

import com.google.gson.annotations.SerializedName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Patrol_Beacon implements java.io.Serializable {
    private static final Logger Log = LogManager.getLogger(Patrol_Beacon.class.getName());

    /**
     * Each of these key constants has its own name as its value; this class does not read them.
     */
    public static final String ID = "ID";
    public static final String PATROL_ID = "PATROL_ID";
    public static final String BEACON_ID = "BEACON_ID";
    public static final String POSITION = "POSITION";
    public static final String IS_START = "IS_START";
    public static final String IS_END = "IS_END";
    public static final String INTERVAL = "INTERVAL";
    public static final String BEACON = "BEACON";

    @SerializedName("Id")
    private int _id;
    @SerializedName("BeaconId")
    private int _beaconId;
    @SerializedName("PatrolId")
    private int _patrolId;
    // Порядковый номер бикона в маршруте
    @SerializedName("Order")
    private int _position;
    @SerializedName("Start")
    private boolean _isStart;
    /**
     * The object is stored independently of _beaconId, and neither setter updates the other, so
     * the two can disagree.
     */
    @SerializedName("Beacon")
    private Beacon _beacon;
    @SerializedName("End")
    private boolean _isEnd;
    @SerializedName("Interval")
    private int _interval;

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        this._id = id;
    }

    public Beacon getBeacon() {
        return _beacon;
    }

    public void setBeacon(Beacon _beacon) {
        this._beacon = _beacon;
    }

    public int getPatrolId() {
        return _patrolId;
    }

    public void setPatrolId(int _patrolId) {
        this._patrolId = _patrolId;
    }

    public int getBeaconId() {
        return _beaconId;
    }

    public void setBeaconId(int _beaconId) {
        this._beaconId = _beaconId;
    }

    /**
     * The position travels under the Gson key Order, not Position.
     */
    public int getPosition() {
        return _position;
    }

    public void setPosition(int _position) {
        this._position = _position;
    }

    public int getInterval() {
        return _interval;
    }

    public void setInterval(int _interval) {
        this._interval = _interval;
    }

    public boolean getIsStart() {
        return _isStart;
    }

    public void setIsStart(boolean _isStart) {
        this._isStart = _isStart;
    }

    public boolean getIsEnd() {
        return _isEnd;
    }

    public void setIsEnd(boolean _isEnd) {
        this._isEnd = _isEnd;
    }

    /**
     * The other fields keep Java defaults: ids 0, flags false, interval 0 and beacon null.
     */
    public Patrol_Beacon(int id) {
        this._id = id;
    }

    public Patrol_Beacon(int id, int beaconId, int patrolId) {
        this(id);
        this._beaconId = beaconId;
        this._patrolId = patrolId;
    }

    public Patrol_Beacon(int id, int beaconId, int patrolId, int position, boolean isStart, boolean isEnd, int interval, Beacon beacon) {
        this(id);
        this._beaconId = beaconId;
        this._patrolId = patrolId;
        this._position = position;
        this._isStart = isStart;
        this._beacon = beacon;
        this._isEnd = isEnd;
        this._interval = interval;
    }

    /**
     * Only the ids are printed. Order, flags, interval and beacon are left out, as in "{Id:1,
     * BeaconId:7, PatrolId:3}".
     */
    @Override
    public String toString() {
        return "{" +
                "Id:" + _id +
                ", BeaconId:" + _beaconId +
                ", PatrolId:" + _patrolId +
                '}';
    }
}
