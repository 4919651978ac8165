/*
 * Builds an AlarmHistory from a JSON object for Gson, reading each field under a long key or a
 * short fallback key. The object is created up front and no field is required, so an empty object
 * gives an AlarmHistory with nothing set. The alarm time is read before the acknowledge and reset
 * times because their short forms are second offsets from it. Failures are logged, and the partly
 * filled object is returned rather than an exception.
 */
package com.zalveren.alert.mobile.sdk.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalveren.alert.mobile.sdk.entities.AlarmHistory;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gson deserializer for AlarmHistory entity
 *
 */
public class AlarmHistoryDeserializer implements JsonDeserializer<AlarmHistory> {
    private static final Logger Log = LogManager.getLogger(AlarmHistoryDeserializer.class.getName());

    /**
     * Returns null only when the element is not a JSON object. After that point exceptions in the
     * body are caught, and the object filled so far is returned.
     */
    @Override
    public AlarmHistory deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws
            JsonParseException
    {
        Log.debug("->deserialize(" + jsonElement + ")");

        AlarmHistory result = null;

        try {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            // Created before any field is read, so missing or null keys simply leave the matching
            // property at whatever AlarmHistory starts with.
            result = new AlarmHistory();

            // The long key wins over the short one. A long key that is present with JSON null
            // stops the lookup without consulting the short key, and every later field follows
            // this rule.
            JsonElement jsonTagId = null;
            if (jsonObject.has("TagId")) {
                jsonTagId = jsonObject.get("TagId");
            } else if (jsonObject.has("t")) {
                jsonTagId = jsonObject.get("t");
            }

            if (jsonTagId != null && !jsonTagId.isJsonNull()) {
                result.setTagId(jsonTagId.getAsInt());
            }

            JsonElement jsonTagName = null;
            if (jsonObject.has("TagName")) {
                jsonTagName = jsonObject.get("TagName");
            } else if (jsonObject.has("n")) {
                jsonTagName = jsonObject.get("n");
            }

            if (jsonTagName != null && !jsonTagName.isJsonNull()) {
                result.setTagName(jsonTagName.getAsString());
            }

            JsonElement jsonMessage = null;
            if (jsonObject.has("Message")) {
                jsonMessage = jsonObject.get("Message");
            } else if (jsonObject.has("m")) {
                jsonMessage = jsonObject.get("m");
            }

            if (jsonMessage != null && !jsonMessage.isJsonNull()) {
                result.setMessage(jsonMessage.getAsString());
            }

            JsonElement jsonPriority = null;
            if (jsonObject.has("Priority")) {
                jsonPriority = jsonObject.get("Priority");
            } else if (jsonObject.has("p")) {
                jsonPriority = jsonObject.get("p");
            }

            if (jsonPriority != null && !jsonPriority.isJsonNull()) {
                result.setPriority(jsonPriority.getAsInt());
            }

            // The long form goes straight to JsonDateToCalendar; the short form may be a 12-digit
            // yyMMddHHmmss number or a date string.
            if (jsonObject.has("AlarmTime")) {
                JsonElement jsonAlarmTime = jsonObject.get("AlarmTime");
                if (jsonAlarmTime != null && !jsonAlarmTime.isJsonNull()) {
                    result.setAlarmTime(DateUtils.JsonDateToCalendar(jsonAlarmTime.getAsString()));
                }
            } else if (jsonObject.has("at")) {
                JsonElement jsonAlarmTime = jsonObject.get("at");
                String alarmTimeStr = null;
                if (jsonAlarmTime != null && !jsonAlarmTime.isJsonNull()) {
                    try {
                        // Digits AABBCCDDEEFF become "20AA-BB-CCTDD:EE:FFZ". Fewer than 12 digits,
                        // or a non-numeric value, throws; the exception is logged as a warning and
                        // the raw string is used instead.
                        String dt = String.valueOf(jsonAlarmTime.getAsLong());
                        alarmTimeStr = String.format("20%s-%s-%sT%s:%s:%sZ",
                                dt.substring(0, 2),
                                dt.substring(2, 4),
                                dt.substring(4, 6),
                                dt.substring(6, 8),
                                dt.substring(8, 10),
                                dt.substring(10, 12));
                    } catch (Exception e) {
                        Log.warn(e);
                        alarmTimeStr = jsonAlarmTime.getAsString();
                    }
                }
                if (alarmTimeStr != null) {
                    // A null from JsonDateToDate hands the string to DateUtils.parseDate; if both
                    // return null, the alarm time stays unset.
                    Date alarmTimeDate = DateUtils.JsonDateToDate(alarmTimeStr);
                    if (alarmTimeDate == null) {
                        alarmTimeDate = DateUtils.parseDate(alarmTimeStr);
                    }
                    if (alarmTimeDate != null) {
                        Calendar alarmTimeCalendar = Calendar.getInstance();
                        alarmTimeCalendar.setTime(alarmTimeDate);
                        result.setAlarmTime(alarmTimeCalendar);
                    }
                }
            }

            if (jsonObject.has("AckTime")) {
                JsonElement jsonAckTime = jsonObject.get("AckTime");
                if (jsonAckTime != null && !jsonAckTime.isJsonNull()) {
                    result.setAckTime(DateUtils.JsonDateToCalendar(jsonAckTime.getAsString()));
                }
            } else if (jsonObject.has("kt")) {
                JsonElement jsonAcknowledgedTime = jsonObject.get("kt");
                String ackTimeStr = null;
                // The offset is applied only when an alarm time was parsed above. Without one,
                // ackTimeStr stays null and no acknowledge time is set; the raw value is not tried
                // as a date string.
                if (jsonAcknowledgedTime != null && !jsonAcknowledgedTime.isJsonNull() && result.getAlarmTime() != null) {
                    try {
                        // kt counts seconds after the alarm time: 45 gives the alarm time plus 45
                        // seconds, which is formatted to a string and parsed back below.
                        int secs = jsonAcknowledgedTime.getAsInt();
                        Calendar alarmTime = new GregorianCalendar();
                        alarmTime.setTime(result.getAlarmTime().getTime());
                        alarmTime.add(Calendar.SECOND, secs);
                        ackTimeStr = DateUtils.formatDate(alarmTime.getTime());
                    } catch (Exception e) {
                        Log.warn(e);
                        ackTimeStr = jsonAcknowledgedTime.getAsString();
                    }
                }
                if (ackTimeStr != null) {
                    Date alarmTimeDate = DateUtils.JsonDateToDate(ackTimeStr);
                    if (alarmTimeDate == null) {
                        alarmTimeDate = DateUtils.parseDate(ackTimeStr);
                    }
                    if (alarmTimeDate != null) {
                        Calendar alarmTimeCalendar = Calendar.getInstance();
                        alarmTimeCalendar.setTime(alarmTimeDate);
                        result.setAckTime(alarmTimeCalendar);
                    }
                }
            }

            if (jsonObject.has("ResetTime")) {
                JsonElement jsonResetTime = jsonObject.get("ResetTime");
                if (jsonResetTime != null && !jsonResetTime.isJsonNull()) {
                    result.setResetTime(DateUtils.JsonDateToCalendar(jsonResetTime.getAsString()));
                }
            } else if (jsonObject.has("rt")) {
                JsonElement jsonResetTime = jsonObject.get("rt");
                String resetTimeStr = null;
                // Follows the same rule as the acknowledge time: rt is a seconds offset and is
                // dropped when no alarm time exists.
                if (jsonResetTime != null && !jsonResetTime.isJsonNull() && result.getAlarmTime() != null) {
                    try {
                        int secs = jsonResetTime.getAsInt();
                        Calendar alarmTime = new GregorianCalendar();
                        alarmTime.setTime(result.getAlarmTime().getTime());
                        alarmTime.add(Calendar.SECOND, secs);
                        resetTimeStr = DateUtils.formatDate(alarmTime.getTime());
                    } catch (Exception e) {
                        Log.warn(e);
                        resetTimeStr = jsonResetTime.getAsString();
                    }
                }
                if (resetTimeStr != null) {
                    Date alarmTimeDate = DateUtils.JsonDateToDate(resetTimeStr);
                    if (alarmTimeDate == null) {
                        alarmTimeDate = DateUtils.parseDate(resetTimeStr);
                    }
                    if (alarmTimeDate != null) {
                        Calendar alarmTimeCalendar = Calendar.getInstance();
                        alarmTimeCalendar.setTime(alarmTimeDate);
                        result.setResetTime(alarmTimeCalendar);
                    }
                }
            }

            JsonElement jsonAckUser = null;
            // The long key here is "AckUserName", while the short key "ku" matches the one used
            // for Alarm.
            if (jsonObject.has("AckUserName")) {
                jsonAckUser = jsonObject.get("AckUserName");
            } else if (jsonObject.has("ku")) {
                jsonAckUser = jsonObject.get("ku");
            }

            if (jsonAckUser != null && !jsonAckUser.isJsonNull()) {
                result.setAckUser(jsonAckUser.getAsString());
            }

            JsonElement jsonComment = null;
            if (jsonObject.has("Comment")) {
                jsonComment = jsonObject.get("Comment");
            } else if (jsonObject.has("c")) {
                jsonComment = jsonObject.get("c");
            }

            if (jsonComment != null && !jsonComment.isJsonNull()) {
                result.setComment(jsonComment.getAsString());
            }
        } catch (Exception ex) {
            // A getAsInt or getAsString call on an unexpected value type ends parsing here and
            // leaves later fields unset.
            Log.error(ex);
        }

        Log.debug("<-deserialize return" + result);
        return result;
    }
}
