/*
 * Turns a JSON object into a Beacon. Each field is accepted under a long key such as "Id" or a
 * one-letter key such as "i", and the long key is checked first. An object without a usable
 * identifier yields null. The other fields are filled only when present and not JSON null. Any
 * exception is logged and swallowed, so a caller such as the location deserializer gets null or a
 * partly filled Beacon instead of a thrown error.
 */
package com.zalveren.alert.mobile.sdk.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalveren.alert.mobile.sdk.entities.Beacon;
import com.zalveren.alert.mobile.sdk.entities.enums.BeaconType;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;

import java.lang.reflect.Type;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BeaconDeserializer implements JsonDeserializer<Beacon> {
  private static final Logger Log = LogManager.getLogger(BeaconDeserializer.class.getName());
  
  @Override
  public Beacon deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException { 
    Log.debug("->deserialize(" + json + ")");
    Beacon beacon = null;
    
    try {    
      JsonObject jsonBeacon = json.getAsJsonObject();
      
      JsonElement idElt = null;
      JsonElement nameElt = null;
      JsonElement typeElt = null;
      JsonElement dateElt = null;
      JsonElement accuracyElt = null;
      
      // The short key is consulted only when the long key is absent. An "Id" that is present but
      // JSON null still wins, so "i" is ignored and the object yields no beacon.
      if (jsonBeacon.has("Id")) {
        idElt = jsonBeacon.get("Id");
      } else if (jsonBeacon.has("i")) {
        idElt = jsonBeacon.get("i");
      }
      
      if (idElt == null || idElt.isJsonNull()) {
        // No identifier, we don't care.
        beacon = null;
      } else {
        // From here on a failure leaves the beacon returned with only the fields set before it.
        // For example, a non-numeric "Type" makes getAsInt throw, and the beacon keeps just its id
        // and name.
        beacon = new Beacon();
        
        beacon.setId(idElt.getAsString());
        
        if (jsonBeacon.has("Name")) {
          nameElt = jsonBeacon.get("Name");
        } else if (jsonBeacon.has("n")) {
          nameElt = jsonBeacon.get("n");
        }
        
        if (nameElt != null && !nameElt.isJsonNull()) {
          beacon.setName(nameElt.getAsString());
        }
        
        if (jsonBeacon.has("Type")) {
          typeElt = jsonBeacon.get("Type");
        } else if (jsonBeacon.has("t")) {
          typeElt = jsonBeacon.get("t");
        }
        
        if (typeElt != null && !typeElt.isJsonNull()) {
          beacon.setType(BeaconType.getByValue(typeElt.getAsInt()));          
        }
        
        if (jsonBeacon.has("Date")) {
          dateElt = jsonBeacon.get("Date");        
        } else if (jsonBeacon.has("d")) {
          dateElt = jsonBeacon.get("d");
        }
        
        if (dateElt != null && !dateElt.isJsonNull()) {
          Calendar date = DateUtils.JsonDateToCalendar(dateElt.getAsString());
          beacon.setDate(date);
        }
        
        if (jsonBeacon.has("Accuracy")) {
          accuracyElt = jsonBeacon.get("Accuracy");
        } else if (jsonBeacon.has("a")) {
          accuracyElt = jsonBeacon.get("a");
        }
        
        // Accuracy is read as a double, so "a": 2.5 and "a": "2.5" both give 2.5.
        if (accuracyElt != null && !accuracyElt.isJsonNull()) {
          beacon.setAccuracy(accuracyElt.getAsDouble());
        }      
      
      }
    } catch(Exception ex) {
      Log.error(ex);
    }
    
    Log.debug("<-deserialize return" + beacon); 
    return beacon;
  }  
}
