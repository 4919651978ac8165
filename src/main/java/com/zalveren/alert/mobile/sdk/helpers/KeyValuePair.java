package com.zalveren.alert.mobile.sdk.helpers;

import com.google.gson.annotations.SerializedName;

/**
 * A key and its value, as the tag value lists are exchanged with the server (a JSON array of
 * {"Key":..,"Value":..} objects).
 */
public class KeyValuePair<K, V> {
    @SerializedName("Key")
    private K _key;
    @SerializedName("Value")
    private V _value;

    public KeyValuePair(final K key, final V value) {
        this._key = key;
        this._value = value;
    }

    public K getKey() {
        return _key;
    }

    public V getValue() {
        return _value;
    }
}
