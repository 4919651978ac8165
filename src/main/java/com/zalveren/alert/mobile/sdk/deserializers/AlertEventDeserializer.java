/*
 * Builds an AlertEvent holding a date and a message from a JSON object for Gson, accepting long
 * keys ("Date", "Message") or short ones ("d", "m"). The short date may be a compact number or a
 * date string, and both end in the same two-step DateUtils parse. Errors are logged, and the
 * partly filled event is returned, or null if the input is not an object.
 */
package com.zalveren.alert.mobile.sdk.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalveren.alert.mobile.sdk.entities.AlertEvent;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertEventDeserializer implements JsonDeserializer<AlertEvent> {
    private static final Logger Log = LogManager.getLogger(AlertEventDeserializer.class.getName());

    /**
     * Returns null when the element is not a JSON object. Exceptions in the body are caught below
     * rather than surfacing as JsonParseException.
     */
    @Override
    public AlertEvent deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws
            JsonParseException
    {
        Log.debug("->deserialize("+jsonElement+")");

        AlertEvent result = null;

        try {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            result = new AlertEvent();

            if (jsonObject.has("Date")) {
                JsonElement jsonDate = jsonObject.get("Date");
                if (jsonDate != null && !jsonDate.isJsonNull()) {
                    result.setDate(DateUtils.JsonDateToCalendar(jsonDate.getAsString()));
                }
            } else if (jsonObject.has("d")) {
                JsonElement jsonDate = jsonObject.get("d");
                String dateStr = null;
                if (jsonDate != null && !jsonDate.isJsonNull()) {
                    // Compact numeric form: yyMMddHHmmss
                    if (jsonDate.isJsonPrimitive() && jsonDate.getAsJsonPrimitive().isNumber()) {
                        try {
                            // Twelve digits split into six pairs, with "20" put in front of the
                            // year. A shorter number makes substring throw, and the catch then
                            // uses the raw string.
                            String dt = String.valueOf(jsonDate.getAsLong());
                            dateStr = String.format("20%s-%s-%sT%s:%s:%sZ",
                                    dt.substring(0, 2),
                                    dt.substring(2, 4),
                                    dt.substring(4, 6),
                                    dt.substring(6, 8),
                                    dt.substring(8, 10),
                                    dt.substring(10, 12));
                        } catch (Exception e) {
                            dateStr = jsonDate.getAsString();
                        }
                    } else {
                        // A non-numeric value skips the digit split, so a string date goes
                        // straight to parsing.
                        dateStr = jsonDate.getAsString();
                    }
                }
                if (dateStr != null) {
                    // JsonDateToDate is tried first, and DateUtils.parseDate only when it returns
                    // null; if both fail, the date stays unset.
                    Date alarmTimeDate = DateUtils.JsonDateToDate(dateStr);
                    if (alarmTimeDate == null) {
                        alarmTimeDate = DateUtils.parseDate(dateStr);
                    }
                    if (alarmTimeDate != null) {
                        Calendar alarmTimeCalendar = Calendar.getInstance();
                        alarmTimeCalendar.setTime(alarmTimeDate);
                        result.setDate(alarmTimeCalendar);
                    }
                }
            }

            JsonElement jsonMessage = null;
            // The long key wins. A "Message" key holding JSON null leaves the message unset
            // without checking "m".
            if (jsonObject.has("Message")) {
                jsonMessage = jsonObject.get("Message");
            } else if (jsonObject.has("m")) {
                jsonMessage = jsonObject.get("m");
            }

            if (jsonMessage != null && !jsonMessage.isJsonNull()) {
                result.setMessage(jsonMessage.getAsString());
            }

        } catch (Exception ex) {
            Log.error(ex);
        }

        Log.debug("<-deserialize return"+result);
        return result;
    }
}
