/*
 * Turns a Beacon into a JSON object with the keys Id, Name, Type, Date and Accuracy. The type is
 * written as its integer value, and the date goes through DateUtils.formatDate, or becomes an
 * empty string when there is no date.
 */
package com.zalveren.alert.mobile.sdk.serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zalveren.alert.mobile.sdk.entities.Beacon;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;

import java.lang.reflect.Type;

public class BeaconSerializer implements JsonSerializer<Beacon> {

    @Override
    public JsonElement serialize(Beacon src, Type srcType, JsonSerializationContext context) {
        JsonObject json = new JsonObject();

        json.addProperty("Id", src.getId());
        json.addProperty("Name", src.getName());
        json.addProperty("Type", src.getTypeInt());
        json.addProperty("Date", src.getDate() !=  null ? DateUtils.formatDate(src.getDate().getTime()) : "");
        json.addProperty("Accuracy", src.getAccuracy());


        return json;
    }
}
