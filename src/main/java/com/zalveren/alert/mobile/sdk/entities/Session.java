/*
 * Pairs an integer session id with an integer timeout, which Gson maps to Id and Timeout and
 * toString prints.
 */
package com.zalveren.alert.mobile.sdk.entities;

import com.google.gson.annotations.SerializedName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Session {
    private static final Logger Log = LogManager.getLogger(Session.class.getName());

    @SerializedName("Id")
    private int _id;
    @SerializedName("Timeout")
    private int _timeout;

    /**
     * Id and timeout stay 0 until the setters or Gson fill them.
     */
    public Session() {
    }

    public Session(int id, int timeout) {
        this._id = id;
        this._timeout = timeout;
    }

    public int getId() {
        return _id;
    }

    public void setId(int _id) {
        this._id = _id;
    }

    public int getTimeout() {
        return _timeout;
    }

    public void setTimeout(int _timeout) {
        this._timeout = _timeout;
    }

    @Override
    public String toString() {
        // A session with id 4 and timeout 30 prints as "{Id:4, Timeout:30}".
        final StringBuilder sb = new StringBuilder("{");
        sb.append("Id:" + _id);
        sb.append(", Timeout:" + _timeout);
        sb.append('}');
        return sb.toString();
    }
}
