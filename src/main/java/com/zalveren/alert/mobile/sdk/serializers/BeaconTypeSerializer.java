/*
 * Writes a BeaconType to JSON as the bare primitive returned by its getValue, in place of the enum
 * constant's name that Gson writes by default.
 */
package com.zalveren.alert.mobile.sdk.serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zalveren.alert.mobile.sdk.entities.enums.BeaconType;

import java.lang.reflect.Type;

public class BeaconTypeSerializer implements JsonSerializer<BeaconType> {

    @Override
    public JsonElement serialize(BeaconType src, Type srcType, JsonSerializationContext context) {
        return new JsonPrimitive(src.getValue());
    }
}
