/*
 * Builds a PagingCollection of any element type from an object holding an item array under "Items"
 * or "i" and paging data under "Paging" or "p". Items and paging data are both handed back to the
 * Gson context, so the adapters registered for the element class and for PagingInfo shape them.
 * Nothing is caught here, so malformed input propagates to the caller.
 */
package com.zalveren.alert.mobile.sdk.deserializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalveren.alert.mobile.sdk.entities.PagingCollection;
import com.zalveren.alert.mobile.sdk.entities.PagingInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PagingCollectionDeserializer<T> implements JsonDeserializer<PagingCollection<T>>{
  /**
   * The element class is kept because the type argument is erased at runtime, and
   * context.deserialize needs a concrete class for each item.
   */
  private final Class<T> clazz;
  
  public PagingCollectionDeserializer(final Class<T> clazz){
    this.clazz = clazz;
  }
  
  
  @Override
  public PagingCollection<T> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    PagingCollection<T> pagingCollection = null;
    
    if (json == null || json.isJsonNull()){
      pagingCollection = null;
    } else {
      List<T> list = new ArrayList<T>();
      // This default supplies offset, limit and total when no paging object is present or it is
      // JSON null.
      PagingInfo pagingInfo = new PagingInfo();
      
      JsonArray jsonArray = null;
      JsonObject jsonPaging = null;
      
      if (json.getAsJsonObject().has("Items")) {
        jsonArray = json.getAsJsonObject().get("Items").isJsonNull() ? null : json.getAsJsonObject().getAsJsonArray("Items");
      } else if (json.getAsJsonObject().has("i")) {
        jsonArray = json.getAsJsonObject().get("i").isJsonNull() ? null : json.getAsJsonObject().getAsJsonArray("i");
      }
      
      if (jsonArray != null && !jsonArray.isJsonNull()){
        for (JsonElement item : jsonArray){
          // Items are added in array order without filtering, so a null from the element adapter
          // becomes a null entry.
          list.add(context.deserialize(item, clazz));
        }
      }
      
      if (json.getAsJsonObject().has("Paging")) {
        jsonPaging = json.getAsJsonObject().get("Paging").isJsonNull() ? null : json.getAsJsonObject().getAsJsonObject("Paging");
      } else if (json.getAsJsonObject().has("p")) {
        jsonPaging = json.getAsJsonObject().get("p").isJsonNull() ? null : json.getAsJsonObject().getAsJsonObject("p");
      }
      
      if (jsonPaging != null && !jsonPaging.isJsonNull()) {
        pagingInfo = context.deserialize(jsonPaging, PagingInfo.class);
      }
            
      pagingCollection = new PagingCollection<T>(list, pagingInfo.getOffset(), pagingInfo.getLimit(), pagingInfo.getTotal());      
    }

    return pagingCollection;
  }
}
