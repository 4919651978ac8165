/*
 * Builds a Location from a JSON object whose fields may use long or short keys, then attaches
 * beacons from a nested list. Coordinates, accuracies and the date are gathered into locals first,
 * because Location takes them all in its constructor, and missing or null fields stay at zero.
 * Each beacon is handed back to the Gson context, so the adapter registered for Beacon decides its
 * shape, and null results are skipped. Any exception is logged and swallowed: before the
 * constructor runs this yields null, after it a Location with the beacons added so far.
 */
package com.zalveren.alert.mobile.sdk.deserializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalveren.alert.mobile.sdk.entities.Beacon;
import com.zalveren.alert.mobile.sdk.entities.Location;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocationDeserializer implements JsonDeserializer<Location> {
  private static final Logger Log = LogManager.getLogger(LocationDeserializer.class.getName());
  
  @Override
  public Location deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    Log.debug("->deserialize(" + json + ")");

    double latitude = 0d;
    double longitude = 0d;
    float horizontalAccuracy = 0f;
    double altitude = 0d;
    float verticalAccuracy = 0f;
    // Milliseconds since the epoch; stays 0 when no date is given or none of the parsers yields
    // one.
    long milisDate = 0;
    Location location = null;
    
    try {
      JsonObject jsonLocation = json.getAsJsonObject();
      
      JsonElement latElt = null;
      JsonElement lngElt = null;
      JsonElement haElt = null;
      JsonElement altitudeElt = null;
      JsonElement vaElt = null;
      JsonElement dateElt = null;
      
      if (jsonLocation.has("Latitude")) {
        latElt = jsonLocation.get("Latitude");
      } else if (jsonLocation.has("la")) {
        latElt = jsonLocation.get("la");
      }
      
      if (latElt != null && !latElt.isJsonNull()) {
        latitude = latElt.getAsDouble();
      }

      if (jsonLocation.has("Longitude")) {
        lngElt = jsonLocation.get("Longitude");
      } else if (jsonLocation.has("lo")) {
        lngElt = jsonLocation.get("lo");
      }
      
      if (lngElt != null && !lngElt.isJsonNull()) {
        longitude = lngElt.getAsDouble();
      }
      
      if (jsonLocation.has("HorizontalAccuracy")) {
        haElt = jsonLocation.get("HorizontalAccuracy");
      } else if (jsonLocation.has("ha")) {
        haElt = jsonLocation.get("ha");
      }
      
      if (haElt != null && !haElt.isJsonNull()) {
        horizontalAccuracy = haElt.getAsFloat();
      }

      if (jsonLocation.has("Altitude")) {
        altitudeElt = jsonLocation.get("Altitude");
      } else if (jsonLocation.has("a")) {
        // Here the short key "a" means altitude, whereas in a beacon object the same key carries
        // accuracy.
        altitudeElt = jsonLocation.get("a");
      }
      
      if (altitudeElt != null && !altitudeElt.isJsonNull()) {
        altitude = altitudeElt.getAsDouble();
      }      

      if (jsonLocation.has("VerticalAccuracy")) {
        vaElt = jsonLocation.get("VerticalAccuracy");
      } else if (jsonLocation.has("va")) {
        vaElt = jsonLocation.get("va");
      }
      
      if (vaElt != null && !vaElt.isJsonNull()) {
        verticalAccuracy = vaElt.getAsFloat();
      }  
      
      if (jsonLocation.has("Date")) {
        dateElt = jsonLocation.get("Date");
        if (dateElt != null && !dateElt.isJsonNull()) {
          Calendar date = DateUtils.JsonDateToCalendar(dateElt.getAsString());
          milisDate = date.getTimeInMillis();
        }
      } else if (jsonLocation.has("d")) {
        dateElt = jsonLocation.get("d");        
        if (dateElt != null && !dateElt.isJsonNull()) {
          String date = null;
          // A numeric short date is read as yyMMddHHmmss digits, so 240315143005 becomes
          // "2024-03-15T14:30:05Z". The digits come from the element's JSON text, so fewer than
          // twelve of them make substring throw, and the catch then leaves location null.
          if (dateElt.isJsonPrimitive() && dateElt.getAsJsonPrimitive().isNumber()) {
            String fecha = String.valueOf(dateElt);
            date = String.format("20%s-%s-%sT%s:%s:%sZ", fecha.substring(0, 2), fecha.substring(2, 4), fecha.substring(4, 6), fecha.substring(6, 8), fecha.substring(8, 10), fecha.substring(10, 12));
          } else {
            date = jsonLocation.get("d").getAsString();
          }

          // Empty strings skip parsing. Otherwise JsonDateToDate is tried before parseDate, and a
          // null from both keeps milisDate at 0.
          if ((date != null) && (!date.equals(""))) {
            Date d = DateUtils.JsonDateToDate(date);
            if (d == null) {
              d = DateUtils.parseDate(date);
            }
            if (d != null) {
              milisDate = d.getTime();
            }
          }
        }
      }
      
      location = new Location(latitude, longitude, horizontalAccuracy, altitude, verticalAccuracy, milisDate);
      JsonArray beaconList = null;
      
      // Only one list is read, because "bl" is consulted only when "BeaconList" is absent. Each
      // entry is cast to JsonObject, so a non-object entry throws and stops the loop, leaving the
      // beacons already added.
      if (jsonLocation.has("BeaconList")) {     
        JsonElement el = jsonLocation.get("BeaconList");
        if(el != null && !el.isJsonNull()) {
          beaconList = el.getAsJsonArray();
          for (int i=0; i < beaconList.size(); i ++) {
            Beacon beacon = (Beacon) context.deserialize((JsonObject) beaconList.get(i), Beacon.class);
            // A null here comes from the Beacon adapter, such as the null BeaconDeserializer
            // returns for an object with no identifier, and is dropped rather than stored.
            if (beacon != null){
              location.addBeacon(beacon);
            }
          }
        }
      } else if (jsonLocation.has("bl")) {
        JsonElement el = jsonLocation.get("bl");
        if(el != null && !el.isJsonNull()) {
          beaconList = el.getAsJsonArray();
          for (int i=0; i < beaconList.size(); i++) {
            Beacon beacon = (Beacon) context.deserialize((JsonObject) beaconList.get(i), Beacon.class);
            if (beacon != null){
              location.addBeacon(beacon);
            }
          }
        }
      }      
    } catch (Exception ex) {
      Log.error(ex);
    }

    Log.debug("<-deserialize return" + location); 
    return location;
  }
}
