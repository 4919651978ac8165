/*
 * Turns a JSON object into an Alarm for Gson, and accepts each field under either a long key such
 * as "Id" or a short key such as "i". The single deserialize method reads fields in a fixed order
 * and copies each non-null value into setters on an Alarm built from the id. Dates go through
 * DateUtils, the nested location goes through the Gson context, and the short-form reset and
 * acknowledge times are offsets from the alarm time read earlier. Errors are logged rather than
 * thrown, so callers get null or a partly filled Alarm instead of an exception.
 */
package com.zalveren.alert.mobile.sdk.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.Location;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gson deserializer for Alarm entity
 *
 */
public class AlarmDeserializer implements JsonDeserializer<Alarm> {
    /**
     * One logger shared by every call: it traces entry and exit, warns from the masked fallback
     * and records errors from the outer catch.
     */
    private static final Logger Log = LogManager.getLogger(AlarmDeserializer.class.getName());

    /**
     * Returns null when the input is not an object, when neither "Id" nor "i" is present, or when
     * the id is JSON null. Otherwise it returns the Alarm, which may hold only the fields read
     * before a failure. Exceptions raised in the body are caught below instead of surfacing as
     * JsonParseException.
     */
    @Override
    public Alarm deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws
            JsonParseException
    {
        Log.debug("->deserialize("+jsonElement+")");

        // Stays null unless an id is found; the catch block returns whatever this holds at the
        // moment of failure.
        Alarm result = null;

        try {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // The long key wins when both are present. A long key that is present but holds JSON
            // null also stops the lookup, so the short key is not consulted then. Every field
            // below uses the same pattern.
            JsonElement jsonId = null;
            if (jsonObject.has("Id")) {
                jsonId = jsonObject.get("Id");
            } else if (jsonObject.has("i")) {
                jsonId = jsonObject.get("i");
            }

            // The id is the only required field: without it no Alarm is built and every other key
            // is ignored. A non-numeric id makes getAsInt throw, which lands in the outer catch.
            if (jsonId != null && !jsonId.isJsonNull()) {
                result = new Alarm(jsonId.getAsInt());

                JsonElement jsonName = null;
                if (jsonObject.has("Name")) {
                    jsonName = jsonObject.get("Name");
                } else if (jsonObject.has("n")) {
                    jsonName = jsonObject.get("n");
                }

                if (jsonName != null && !jsonName.isJsonNull()) {
                    result.setName(jsonName.getAsString());
                }

                JsonElement jsonValue = null;
                if (jsonObject.has("Value")) {
                    jsonValue = jsonObject.get("Value");
                } else if (jsonObject.has("v")) {
                    jsonValue = jsonObject.get("v");
                }

                if (jsonValue != null && !jsonValue.isJsonNull()) {
                    result.setValue(jsonValue.getAsString());
                }

                JsonElement jsonLocation = null;
                if (jsonObject.has("Location")) {
                    jsonLocation = jsonObject.get("Location");
                } else if (jsonObject.has("l")) {
                    jsonLocation = jsonObject.get("l");
                }

                if (jsonLocation != null && !jsonLocation.isJsonNull()) {
                    // Hands the nested element to whatever the Gson context uses for Location, so
                    // the nested object follows that type's rules rather than the parsing in this
                    // method.
                    Location location = jsonDeserializationContext.deserialize(jsonLocation, Location.class);
                    result.setLocation(location);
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

                JsonElement jsonState = null;
                if (jsonObject.has("State")) {
                    jsonState = jsonObject.get("State");
                } else if (jsonObject.has("s")) {
                    jsonState = jsonObject.get("s");
                }

                if (jsonState != null && !jsonState.isJsonNull()) {
                    // Codes 33, 34 and 35 each map to a fixed state and also mark the alarm
                    // masked; any other code is looked up through AlarmState.getByValue. A
                    // "Masked" or "h" key read later can overwrite the masked flag set here.
                    switch (jsonState.getAsInt()) {
                        case 33:
                            result.setAlarmState(AlarmState.ActiveAck);
                            result.setMasked(true);
                            break;
                        case 34:
                            result.setAlarmState(AlarmState.InactiveNoAck);
                            result.setMasked(true);
                            break;
                        case 35:
                            result.setAlarmState(AlarmState.ActiveNoAck);
                            result.setMasked(true);
                            break;
                        default:
                            result.setAlarmState(AlarmState.getByValue(jsonState.getAsInt()));
                            break;
                    }
                }

                // The long key holds a string that DateUtils.JsonDateToCalendar parses directly,
                // while the short key takes a number or a string through the conversion below.
                // This block must run before the reset and acknowledge times, because their short
                // forms are computed from the alarm time.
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
                            // A 12-digit number is read as two digits each of year, month, day,
                            // hour, minute and second, with "20" put in front of the year: digits
                            // AABBCCDDEEFF become "20AA-BB-CCTDD:EE:FFZ". A number with fewer than
                            // 12 digits makes substring throw, and a non-numeric value makes
                            // getAsLong throw; in either case the catch uses the raw string
                            // instead.
                            String dt = String.valueOf(jsonAlarmTime.getAsLong());
                            alarmTimeStr = String.format("20%s-%s-%sT%s:%s:%sZ",
                                    dt.substring(0, 2),
                                    dt.substring(2, 4),
                                    dt.substring(4, 6),
                                    dt.substring(6, 8),
                                    dt.substring(8, 10),
                                    dt.substring(10, 12));
                        } catch (Exception e) {
                            alarmTimeStr = jsonAlarmTime.getAsString();
                        }
                    }
                    if (alarmTimeStr != null) {
                        // When JsonDateToDate returns null, DateUtils.parseDate gets a second try;
                        // if that also returns null, the alarm time stays unset.
                        Date alarmTimeDate = DateUtils.JsonDateToDate(alarmTimeStr);
                        if (alarmTimeDate == null) {
                            alarmTimeDate = DateUtils.parseDate(alarmTimeStr);
                        }
                        if (alarmTimeDate != null) {
                            // Only the instant of the parsed Date is carried over; the Calendar
                            // itself takes the default time zone and locale.
                            Calendar alarmTimeCalendar = Calendar.getInstance();
                            alarmTimeCalendar.setTime(alarmTimeDate);
                            result.setAlarmTime(alarmTimeCalendar);
                        }
                    }
                }

                // Four keys are checked in this order, and the first one present wins even if its
                // value is JSON null.
                JsonElement jsonMessage = null;
                if (jsonObject.has("Message")) {
                    jsonMessage = jsonObject.get("Message");
                } else if (jsonObject.has("m")) {
                    jsonMessage = jsonObject.get("m");
                } else if (jsonObject.has("AlarmMessage")) {
                    jsonMessage = jsonObject.get("AlarmMessage");
                } else if (jsonObject.has("am")) {
                    jsonMessage = jsonObject.get("am");
                }

                if (jsonMessage != null && !jsonMessage.isJsonNull()) {
                    result.setMessage(jsonMessage.getAsString());
                }

                if (jsonObject.has("ResetTime")) {
                    JsonElement jsonResetTime = jsonObject.get("ResetTime");
                    if (jsonResetTime != null && !jsonResetTime.isJsonNull()) {
                        result.setResetTime(DateUtils.JsonDateToCalendar(jsonResetTime.getAsString()));
                    }
                } else if (jsonObject.has("rt")) {
                    JsonElement jsonResetTime = jsonObject.get("rt");
                    String resetTimeStr = null;
                    if (jsonResetTime != null && !jsonResetTime.isJsonNull()) {
                        try {
                            // The short form is a number of seconds after the alarm time. With rt
                            // = 90 the reset time is the alarm time plus 90 seconds, which
                            // DateUtils.formatDate turns into a string that is parsed back below.
                            // If result.getAlarmTime() is null, the call on it throws and the
                            // catch treats the raw value as a date string instead.
                            int secs = jsonResetTime.getAsInt();
                            Calendar alarmTime = new GregorianCalendar();
                            alarmTime.setTime(result.getAlarmTime().getTime());
                            alarmTime.add(Calendar.SECOND, secs);
                            resetTimeStr = DateUtils.formatDate(alarmTime.getTime());
                        } catch (Exception e) {
                            resetTimeStr = jsonResetTime.getAsString();
                        }
                    }
                    if (resetTimeStr != null) {
                        Date resetTimeDate = DateUtils.JsonDateToDate(resetTimeStr);
                        if (resetTimeDate == null) {
                            resetTimeDate = DateUtils.parseDate(resetTimeStr);
                        }
                        if (resetTimeDate != null) {
                            Calendar resetTimeCalendar = Calendar.getInstance();
                            resetTimeCalendar.setTime(resetTimeDate);
                            result.setResetTime(resetTimeCalendar);
                        }
                    }
                }

                JsonElement jsonResetMessage = null;
                if (jsonObject.has("ResetMessage")) {
                    jsonResetMessage = jsonObject.get("ResetMessage");
                } else if (jsonObject.has("rm")) {
                    jsonResetMessage = jsonObject.get("rm");
                }

                if (jsonResetMessage != null && !jsonResetMessage.isJsonNull()) {
                    result.setResetMessage(jsonResetMessage.getAsString());
                }

                if (jsonObject.has("AckTime")) {
                    JsonElement jsonAckTime = jsonObject.get("AckTime");
                    if (jsonAckTime != null && !jsonAckTime.isJsonNull()) {
                        result.setAckTime(DateUtils.JsonDateToCalendar(jsonAckTime.getAsString()));
                    }
                } else if (jsonObject.has("kt")) {
                    JsonElement jsonAcknowledgedTime = jsonObject.get("kt");
                    String ackTimeStr = null;
                    if (jsonAcknowledgedTime != null && !jsonAcknowledgedTime.isJsonNull()) {
                        try {
                            // Uses the same seconds-offset scheme as the reset time: kt = 30 gives
                            // the alarm time plus 30 seconds. If that fails, the raw value is used
                            // as a date string.
                            int secs = jsonAcknowledgedTime.getAsInt();
                            Calendar alarmTime = new GregorianCalendar();
                            alarmTime.setTime(result.getAlarmTime().getTime());
                            alarmTime.add(Calendar.SECOND, secs);
                            ackTimeStr = DateUtils.formatDate(alarmTime.getTime());
                        } catch (Exception e) {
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

                JsonElement jsonAckMessage = null;
                if (jsonObject.has("AckMessage")) {
                    jsonAckMessage = jsonObject.get("AckMessage");
                } else if (jsonObject.has("km")) {
                    jsonAckMessage = jsonObject.get("km");
                }

                if (jsonAckMessage != null && !jsonAckMessage.isJsonNull()) {
                    result.setAckMessage(jsonAckMessage.getAsString());
                }

                JsonElement jsonAckUser = null;
                if (jsonObject.has("AckUser")) {
                    jsonAckUser = jsonObject.get("AckUser");
                } else if (jsonObject.has("ku")) {
                    jsonAckUser = jsonObject.get("ku");
                }

                if (jsonAckUser != null && !jsonAckUser.isJsonNull()) {
                    result.setAckUser(jsonAckUser.getAsString());
                }

                // "Masked" accepts a boolean or a number, and any non-zero number means true;
                // other kinds of value leave the flag as it was, including one set from the state
                // code.
                if (jsonObject.has("Masked")) {
                    JsonElement jsonMasked = jsonObject.get("Masked");
                    if (jsonMasked != null && !jsonMasked.isJsonNull() && jsonMasked.isJsonPrimitive()) {
                        JsonPrimitive primitive = jsonMasked.getAsJsonPrimitive();
                        if (primitive.isBoolean()) {
                            result.setMasked(primitive.getAsBoolean());
                        } else if (primitive.isNumber()) {
                            result.setMasked(primitive.getAsInt() != 0);
                        }
                    }
                } else if (jsonObject.has("h")) {
                    JsonElement jsonMasked = jsonObject.get("h");

                    if (jsonMasked != null && !jsonMasked.isJsonNull()) {
                        try {
                            // For "h" only the number 1 means masked, so 2 gives false, unlike the
                            // "Masked" key. A non-numeric value throws, is logged as a warning and
                            // is then read as a boolean.
                            result.setMasked(jsonMasked.getAsInt() == 1);
                        } catch (Exception e) {
                            Log.warn(e);
                            result.setMasked(jsonMasked.getAsBoolean());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure stops parsing at that field. The Alarm built so far is still returned,
            // or null if the failure came before the id was read.
            Log.error(ex);
        }

        Log.debug("<-deserialize return"+result);
        return result;
    }
}
