/*
 * Converts a JSON object into a ServiceMessage with sender, date and text, each under a long key
 * or a one-letter alias. The message object is created before any field is read. A failure part
 * way through is logged and still returns the fields set so far; only a non-object input yields
 * null.
 */
package com.zalveren.alert.mobile.sdk.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceMessageDeserializer implements JsonDeserializer<ServiceMessage> {
  private static final Logger Log = LogManager.getLogger(ServiceMessageDeserializer.class.getName());
  
  @Override
  public ServiceMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException { 
    Log.debug("->deserialize(" + json + ")");
    ServiceMessage message = null;
    
    try {    
      JsonObject jsonServiceMessage = json.getAsJsonObject();
      
      JsonElement senderElt = null;
      JsonElement dateElt = null;
      JsonElement messageElt = null;
      
      message = new ServiceMessage();
      
      if (jsonServiceMessage.has("Sender")) {
        senderElt = jsonServiceMessage.get("Sender");
      } else if (jsonServiceMessage.has("s")) {
        senderElt = jsonServiceMessage.get("s");
      }
      
      if (senderElt != null && !senderElt.isJsonNull()) {
        message.setSenderName(senderElt.getAsString());
      }
      
      // The long "Date" key goes straight to JsonDateToCalendar. The short "d" key may also carry
      // a compact number and falls back to parseDate.
      if (jsonServiceMessage.has("Date")) {
        dateElt = jsonServiceMessage.get("Date");      
        if (dateElt != null && !dateElt.isJsonNull()) {
          Calendar date = DateUtils.JsonDateToCalendar(dateElt.getAsString());
          message.setDate(date);
        }
      } else if (jsonServiceMessage.has("d")) {
        dateElt = jsonServiceMessage.get("d");
        String date = null;
        if (dateElt != null && !dateElt.isJsonNull()) {
          // A number is read as yyMMddHHmmss digits from its JSON text, so 240315143005 becomes
          // "2024-03-15T14:30:05Z". Fewer than twelve digits make substring throw, and the catch
          // keeps the sender already set.
          if (dateElt.isJsonPrimitive() && dateElt.getAsJsonPrimitive().isNumber()) {
            String fecha = String.valueOf(dateElt);
            date = String.format("20%s-%s-%sT%s:%s:%sZ", fecha.substring(0, 2), fecha.substring(2, 4), fecha.substring(4, 6), fecha.substring(6, 8), fecha.substring(8, 10), fecha.substring(10, 12));
          } else {
            date = dateElt.getAsString();
          }
        }

        if (date != null) {
          Date d = DateUtils.JsonDateToDate(date);
          if (d == null) {
            d = DateUtils.parseDate(date);
          }
          if (d != null) {
            // The parsed instant is wrapped in a Calendar from getInstance, so it carries the
            // default time zone and locale. If both parsers return null, the date is left unset.
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            message.setDate(cal);
          }
        }
      }
      
      if (jsonServiceMessage.has("Message")) {
        messageElt = jsonServiceMessage.get("Message");
      } else if (jsonServiceMessage.has("m")) {
        messageElt = jsonServiceMessage.get("m");
      }
      
      if (messageElt != null && !messageElt.isJsonNull()) {
        message.setMessage(messageElt.getAsString());
      }      
    } catch(Exception ex) {
      Log.error(ex);
    }
    
    Log.debug("<-deserialize return" + message); 
    return message;
  }   
}
