/*
 * Builds a Session only when both an identifier and a timeout are present and not JSON null, each
 * under a long key or a one-letter alias. Otherwise null is returned. When either value cannot be
 * read as an int, the exception is logged and null is returned as well, so callers must check for
 * null.
 */
package com.zalveren.alert.mobile.sdk.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalveren.alert.mobile.sdk.entities.Session;

import java.lang.reflect.Type;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionDeserializer implements JsonDeserializer<Session> {
  private static final Logger Log = LogManager.getLogger(SessionDeserializer.class.getName());
  
  @Override
  public Session deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    Log.debug("->deserialize(" + json + ")");
    Session session = null;

    try {
      JsonObject jsonSession = json.getAsJsonObject();

      JsonElement idElt = null;
      JsonElement timeoutElt = null;      
      
      if (jsonSession.has("Id")) {
        idElt = jsonSession.get("Id");
      } else if (jsonSession.has("i")) {
        idElt = jsonSession.get("i");
      } 
      
      if (jsonSession.has("Timeout")) {
        timeoutElt = jsonSession.get("Timeout");
      } else if (jsonSession.has("t")) {
        timeoutElt = jsonSession.get("t");
      } 
      
      // Both values are read as ints, so { "i": 7, "t": 30 } gives new Session(7, 30), while {
      // "Id": 7 } alone gives null.
      if ((idElt != null && !idElt.isJsonNull()) && (timeoutElt != null && !timeoutElt.isJsonNull())) {
        session = new Session(idElt.getAsInt(), timeoutElt.getAsInt());
      }
    } catch(Exception ex) {
      Log.error(ex);
    }

    Log.debug("<-deserialize return" + session);
    return session;
  }
}
