/*
 * Maps a bare JSON number to a BeaconType through BeaconType.getByValue. An exception from
 * getAsInt, such as for a non-numeric string, is not caught here and reaches Gson's caller.
 */
package com.zalveren.alert.mobile.sdk.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.zalveren.alert.mobile.sdk.entities.enums.BeaconType;

import java.lang.reflect.Type;

public class BeaconTypeDeserializer implements JsonDeserializer<BeaconType>{
  @Override
  public BeaconType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    BeaconType type = null;
    
    int beaconType = json.getAsInt();
    type = BeaconType.getByValue(beaconType);
    
    return type;
  } 
}
