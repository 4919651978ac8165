/*
 * Holds an identified tag with a value, a name, an optional location and a last-change time. The
 * time is set at construction, and setName, setValue and setLocation each reset it to the current
 * moment. The constructors chain upward from the id-only form and assign fields directly, so they
 * do not touch the time again.
 */
package com.zalveren.alert.mobile.sdk.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Tag implements Serializable {
    private static final Logger Log = LogManager.getLogger(Tag.class.getName());

    /**
     * Each of these key constants has its own name as its value; this class does not read them.
     */
    public static final String OID = "OID";
    public static final String SITE_ID = "SITE_ID";
    public static final String VALUE = "VALUE";
    public static final String NAME = "NAME";
    public static final String LAST_CHANGE = "LAST_CHANGE";

    @SerializedName("Id")
    protected int _id;
    @SerializedName("Value")
    protected String _value;
    @SerializedName("Name")
    protected String _name;
    /**
     * This field has no annotation, so Gson reads and writes it under the key mLastChange.
     */
    protected Date mLastChange = Calendar.getInstance().getTime();

    @SerializedName("Location")
    protected Location _location;

    public Tag() {
    }

    public Tag(final int id) {
        this();
        this._id = id;
    }

    public Tag(final int id, final String value) {
        this(id);
        this._value = value;
    }

    public Tag(final int id, final String value, final String name) {
        this(id, value);
        this._name = name;
    }

    public Tag(final int id, final String value, final String name, final Location location) {
        this(id, value, name);
        this._location = location;
    }

    /**
     * Copies the id, value and name, and shares the same Location object rather than a copy of it.
     * The copy's last-change time is its own construction time, not the source's. A null tag
     * throws NullPointerException.
     */
    public Tag(final Tag tag) {
        this(tag.getId(), tag.getValue(), tag.getName(), tag.getLocation());
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public void setName(final String newName) {
        this._name = newName;
        this.setLastChange(Calendar.getInstance().getTime());
    }

    public String getValue() {
        return _value;
    }

    public void setValue(final String value) {
        this._value = value;
        this.setLastChange(Calendar.getInstance().getTime());
    }

    public Date getLastChange() {
        return mLastChange;
    }

    public void setLastChange(Date mLastChange) {
        this.mLastChange = mLastChange;
    }

    public Location getLocation() {
        return _location;
    }

    public void setLocation(final Location location) {
        this._location = location;
        this.setLastChange(Calendar.getInstance().getTime());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("Id:" + this._id);
        if (this._name != null) sb.append(", Name:" + this._name);
        if (this._value != null) sb.append(", Value:" + this._value);
        // getTime yields the milliseconds as a long, which DateFormat.format accepts as a Number.
        // The result is a short date with a medium time in the default locale.
        if (this.mLastChange != null) sb.append(", LastChange:" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(this.mLastChange.getTime()));
        // The location is appended through Location.toString, so its JSON-style text is nested
        // inside this output.
        if (this._location != null) sb.append(", Location:" + this._location);
        sb.append('}');

        return sb.toString();
    }
}
