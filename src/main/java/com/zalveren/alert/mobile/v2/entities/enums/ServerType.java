/*
 * Maps each server type to a fixed integer code and back.
 */
package com.zalveren.alert.mobile.v2.entities.enums;

/**
 * Enum listing all Server's types
 */
public enum ServerType {

    None(0),
    WIFI(1),
    SMS(2),
    Internet(3);

    private final int mValue;

    ServerType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static ServerType getByValue(int value) {

        for (ServerType e : values()) {
            if (e.getValue() == value) {
                return e;
            }
        }

        // Any code that matches no constant, for example 7, falls back to None rather than
        // returning null.
        return ServerType.None;
    }
}
