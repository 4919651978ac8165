/*
 * Describes a named tag group that may sit under a parent group, with Gson mapping it to Id,
 * ParentId and Name.
 */
package com.zalveren.alert.mobile.sdk.entities;

import com.google.gson.annotations.SerializedName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagGroup {
    private static final Logger Log = LogManager.getLogger(TagGroup.class.getName());

    // Store a max length of the tag group name
    public static final int NAME_MAX_LENGTH = 500;
    public static final String NAME = "NAME";

    public static final String OID = "OID";
    public static final String SITE_ID = "SITE_ID";
    public static final String PARENT_ID = "PARENT_ID";

    @SerializedName("Id")
    private int _id;
    @SerializedName("ParentId")
    private int _parentId = 0;
    @SerializedName("Name")
    private String _name;

    public TagGroup() {
    }

    public TagGroup(final int id) {
        this();
        this._id = id;
    }

    public TagGroup(final int id, final String name) {
        // this() runs the empty constructor, which adds nothing beyond the field initializers.
        this();
        this._id = id;
        this._name = name;
    }

    public int getId() {
        return _id;
    }

    public void setId(final int id) {
        this._id = id;
    }

    public int getParentId() {
        return _parentId;
    }

    public void setParentId(final int parentId) {
        this._parentId = parentId;
    }

    public String getName() {
        return _name;
    }

    /**
     * The name is stored unchanged; nothing in this class checks it against NAME_MAX_LENGTH or
     * against null.
     */
    public void setName(final String name) {
        this._name = name;
    }

    @Override
    public String toString() {
        // Group 2 named A with no parent prints "{Id:2, Name:A, ParentId:0}".
        final StringBuilder sb = new StringBuilder("{");
        sb.append("Id:" + _id);
        sb.append(", Name:" + _name);
        sb.append(", ParentId:" + _parentId);
        sb.append('}');
        return sb.toString();
    }
}
