/*
 * Reads offset, limit and total from a paging object, each under a long key or its one-letter
 * alias. A PagingInfo is returned even on failure, and exceptions are logged rather than thrown.
 * Fields that are missing or null, or that come after a failing read, keep whatever the PagingInfo
 * constructor sets.
 */
package com.zalveren.alert.mobile.sdk.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalveren.alert.mobile.sdk.entities.PagingInfo;

import java.lang.reflect.Type;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PagingInfoDeserializer implements JsonDeserializer<PagingInfo> {
  private static final Logger Log = LogManager.getLogger(PagingInfoDeserializer.class.getName());

  @Override
  public PagingInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    Log.debug("->deserialize(" + json + ")");
    PagingInfo pagingInfo = new PagingInfo();
    
    try {
      // A non-object input makes getAsJsonObject throw, and the catch then returns the untouched
      // PagingInfo.
      JsonObject jsonPaging = json.getAsJsonObject();

      JsonElement offsetElt = null;
      JsonElement limitElt = null;
      JsonElement totalElt = null;
      
      // "o" is used only when "Offset" is absent, so a present but null "Offset" leaves the offset
      // unset.
      if (jsonPaging.has("Offset")){
        offsetElt = jsonPaging.get("Offset");
      } else if (jsonPaging.has("o")){
        offsetElt = jsonPaging.get("o");
      }
      
      if (offsetElt != null && !offsetElt.isJsonNull()){
        pagingInfo.setOffset(offsetElt.getAsInt());
      }
      
      if (jsonPaging.has("Limit")){
        limitElt = jsonPaging.get("Limit");
      } else if (jsonPaging.has("l")){
        limitElt = jsonPaging.get("l");
      }

      if (limitElt != null && !limitElt.isJsonNull()){
        pagingInfo.setLimit(limitElt.getAsInt());
      }
      
      if (jsonPaging.has("Total")){
        totalElt = jsonPaging.get("Total");
      } else if (jsonPaging.has("t")){
        totalElt = jsonPaging.get("t");
      }
      
      if (totalElt != null && !totalElt.isJsonNull()){
        // Total is read as a long, while offset and limit are read as ints.
        pagingInfo.setTotal(totalElt.getAsLong());
      }      
    } catch(Exception ex) {
      Log.error(ex);
    }    
 
    Log.debug("<-deserialize return" + pagingInfo);    
    return pagingInfo;
  }  
}
