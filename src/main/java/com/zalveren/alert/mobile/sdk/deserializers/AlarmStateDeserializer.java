/*
 * Maps a JSON number to an AlarmState through AlarmState.getByValue, for Gson to call when it
 * reads that enum.
 */
package com.zalveren.alert.mobile.sdk.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;

import java.lang.reflect.Type;

/**
 * Gson deserializer for AlarmState entity
 *
 */
public class AlarmStateDeserializer implements JsonDeserializer<AlarmState> {
    @Override
    public AlarmState deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws
            JsonParseException {
        // getAsInt throws when the element is not a number or a numeric string, and this method
        // does not catch that.
        return AlarmState.getByValue(jsonElement.getAsInt());
    }
}
