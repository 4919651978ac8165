/*
 * Builds a JSON object for a Location with latitude, longitude, altitude and both accuracy values
 * under PascalCase keys. The date goes through DateUtils.formatDate, or becomes an empty string
 * when there is none, and the beacon list is handed back to the Gson context.
 */
package com.zalveren.alert.mobile.sdk.serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zalveren.alert.mobile.sdk.entities.Location;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;

import java.lang.reflect.Type;

public class LocationSerializer implements JsonSerializer<Location> {

    @Override
    public JsonElement serialize(Location src, Type srcType, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("Latitude", src.getLatitude());
        json.addProperty("Longitude", src.getLongitude());
        json.addProperty("HorizontalAccuracy", src.getHorizontalAccuracy());
        json.addProperty("Altitude", src.getAltitude());
        json.addProperty("VerticalAccuracy", src.getVerticalAccuracy());
        json.addProperty("Date", src.getDate() !=  null ? DateUtils.formatDate(src.getDate().getTime()) : "");
        // Delegating to context.serialize lets whatever adapters that Gson instance has registered
        // handle the list elements; a null list becomes JSON null.
        json.add("BeaconList", context.serialize(src.getBeaconList()));
        return json;
    }
}
