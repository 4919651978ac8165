/*
 * Gson-mapped value object whose fields bind to the JSON keys Id and Name. The id is fixed at
 * construction; only the name can change later.
 */
package com.zalveren.alert.mobile.sdk.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An operator status offered by the server: id and display name.
 */
public class UserStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    private int _id;
    @SerializedName("Name")
    private String _name;

    /**
     * With this constructor the name stays null until setName is called, and toString then prints
     * "Name:null".
     */
    public UserStatus(final int id) {
        this._id = id;
    }

    public UserStatus(final int id, final String name) {
        this(id);
        this._name = name;
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public void setName(final String name) {
        this._name = name;
    }

    @Override
    public String toString() {
        return "{Id:" + _id + ", Name:" + _name + "}";
    }
}
