/*
 * Turns a JSON object into a Tag when it has a usable identifier, then adds a name and a value if
 * present. The name prefers a localized form and falls back to the plain name. Exceptions are
 * logged, so the caller receives null or a partly filled Tag.
 */
package com.zalveren.alert.mobile.sdk.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalveren.alert.mobile.sdk.entities.Tag;

import java.lang.reflect.Type;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagDeserializer implements JsonDeserializer<Tag>{
  private static final Logger Log = LogManager.getLogger(TagDeserializer.class.getName());
  
  @Override
  public Tag deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    Log.debug("->deserialize(" + json + ")");
    Tag tag = null;

    try {
      JsonObject jsonTag = json.getAsJsonObject();

      JsonElement idElt = null;
      JsonElement nameElt = null;
      JsonElement valueElt = null;
      
      if (jsonTag.has("Id")) {
        idElt = jsonTag.get("Id");
      } else if (jsonTag.has("i")) {
        idElt = jsonTag.get("i");
      }
      
      if (idElt != null && !idElt.isJsonNull()) {
        // The identifier must be numeric here, unlike a beacon id, which is read as a string. A
        // non-numeric id throws, and the catch returns null.
        tag = new Tag(idElt.getAsInt());

        // There is no short alias for the localized name, so an object using only short keys gets
        // its name from "n".
        if (jsonTag.has("LocalizedName")) {
          nameElt = jsonTag.get("LocalizedName");
        }
        
        // In case the LocalizedName wasn't present, we'll use the default Name.
        if (nameElt == null || nameElt.isJsonNull()) {
          if (jsonTag.has("Name")) {
            nameElt = jsonTag.get("Name");
          } else if (jsonTag.has("n")) {
            nameElt = jsonTag.get("n");
          }
        }
        
        if (nameElt != null && !nameElt.isJsonNull()) {
          tag.setName(nameElt.getAsString());
        }
        
        // The value is stored as a string, so a numeric "v": 5 becomes "5".
        if (jsonTag.has("Value")) {
          valueElt = jsonTag.get("Value");
        } else if (jsonTag.has("v")) {
          valueElt = jsonTag.get("v");
        }
        
        if (valueElt != null && !valueElt.isJsonNull()) {
          tag.setValue(valueElt.getAsString());
        } 
      }
    } catch(Exception ex) {
      Log.error(ex);
    }

    Log.debug("<-deserialize return" + tag);
    return tag;
  }
}
