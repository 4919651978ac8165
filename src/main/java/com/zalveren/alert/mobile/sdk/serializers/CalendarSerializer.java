/*
 * Writes a Calendar to JSON as a single string made by DateUtils.formatDate from its Date, and
 * writes a null Calendar as an empty string.
 */
package com.zalveren.alert.mobile.sdk.serializers;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zalveren.alert.mobile.sdk.helpers.DateUtils;

import java.lang.reflect.Type;
import java.util.Calendar;

public class CalendarSerializer implements JsonSerializer<Calendar> {

    @Override
    public JsonElement serialize(Calendar src, Type srcType, JsonSerializationContext context) {
        return new JsonPrimitive((src != null) ?  DateUtils.formatDate(src.getTime()) : "");
    }
}
