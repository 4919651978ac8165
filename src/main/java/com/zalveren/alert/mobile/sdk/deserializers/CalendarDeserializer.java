/*
 * Builds a Calendar from a JSON string by trying DateUtils.JsonDateToDate first and
 * DateUtils.parseDate when that returns null. If both give null, the Calendar from getInstance is
 * returned unchanged, so it holds the current time rather than null.
 */
package com.zalveren.alert.mobile.sdk.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;

public class CalendarDeserializer implements JsonDeserializer<Calendar> {
  @Override
  public Calendar deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException { 
    Calendar date = Calendar.getInstance();    
    String jsDate = json.getAsString();
    Date d = DateUtils.JsonDateToDate(jsDate);
    if (d == null) {
      d = DateUtils.parseDate(jsDate);
    }
    if (d != null) {
      date.setTime(d);
    }
    return date;
  }  
}
