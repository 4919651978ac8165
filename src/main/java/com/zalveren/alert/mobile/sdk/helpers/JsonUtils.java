/*
 * Serializes objects to JSON and back through a single Gson instance configured once when the
 * class loads. register attaches custom adapters for calendars, beacons, locations, sessions,
 * alarms, tags, paging data and related entity types. Every public method goes through that shared
 * instance, so adapter changes belong in register.
 */
package com.zalveren.alert.mobile.sdk.helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zalveren.alert.mobile.sdk.deserializers.AlarmDeserializer;
import com.zalveren.alert.mobile.sdk.deserializers.AlarmHistoryDeserializer;
import com.zalveren.alert.mobile.sdk.deserializers.AlarmStateDeserializer;
import com.zalveren.alert.mobile.sdk.deserializers.AlertEventDeserializer;
import com.zalveren.alert.mobile.sdk.deserializers.BeaconDeserializer;
import com.zalveren.alert.mobile.sdk.deserializers.BeaconTypeDeserializer;
import com.zalveren.alert.mobile.sdk.deserializers.CalendarDeserializer;
import com.zalveren.alert.mobile.sdk.deserializers.LocationDeserializer;
import com.zalveren.alert.mobile.sdk.deserializers.PagingCollectionDeserializer;
import com.zalveren.alert.mobile.sdk.deserializers.PagingInfoDeserializer;
import com.zalveren.alert.mobile.sdk.deserializers.ServiceMessageDeserializer;
import com.zalveren.alert.mobile.sdk.deserializers.SessionDeserializer;
import com.zalveren.alert.mobile.sdk.deserializers.TagDeserializer;
import com.zalveren.alert.mobile.sdk.deserializers.TagGroupDeserializer;
import com.zalveren.alert.mobile.sdk.deserializers.UserStatusDeserializer;
import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.AlarmHistory;
import com.zalveren.alert.mobile.sdk.entities.AlertEvent;
import com.zalveren.alert.mobile.sdk.entities.Beacon;
import com.zalveren.alert.mobile.sdk.entities.Location;
import com.zalveren.alert.mobile.sdk.entities.PagingCollection;
import com.zalveren.alert.mobile.sdk.entities.PagingInfo;
import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;
import com.zalveren.alert.mobile.sdk.entities.Session;
import com.zalveren.alert.mobile.sdk.entities.Tag;
import com.zalveren.alert.mobile.sdk.entities.TagGroup;
import com.zalveren.alert.mobile.sdk.entities.UserStatus;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;
import com.zalveren.alert.mobile.sdk.entities.enums.BeaconType;
import com.zalveren.alert.mobile.sdk.serializers.BeaconSerializer;
import com.zalveren.alert.mobile.sdk.serializers.BeaconTypeSerializer;
import com.zalveren.alert.mobile.sdk.serializers.CalendarSerializer;
import com.zalveren.alert.mobile.sdk.serializers.LocationSerializer;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class JsonUtils {
    /**
     * Set only by register during class initialization, then shared by all callers.
     */
    private static Gson _gson;

    static {
        register();
    }

    private static void register() {
        final GsonBuilder builder = new GsonBuilder();
        // registerTypeAdapter matches the exact type only. GregorianCalendar, a common runtime
        // class for Calendar.getInstance, therefore needs its own entry here and in the
        // deserializer pair below.
        builder.registerTypeAdapter(Calendar.class, new CalendarSerializer());
        builder.registerTypeAdapter(GregorianCalendar.class, new CalendarSerializer());

        builder.registerTypeAdapter(BeaconType.class, new BeaconTypeSerializer());
        builder.registerTypeAdapter(Beacon.class, new BeaconSerializer());
        builder.registerTypeAdapter(Location.class, new LocationSerializer());

        builder.registerTypeAdapter(Calendar.class, new CalendarDeserializer());
        builder.registerTypeAdapter(GregorianCalendar.class, new CalendarDeserializer());

        builder.registerTypeAdapter(Session.class, new SessionDeserializer());
        builder.registerTypeAdapter(ServiceMessage.class, new ServiceMessageDeserializer());

        builder.registerTypeAdapter(BeaconType.class, new BeaconTypeDeserializer());
        builder.registerTypeAdapter(Beacon.class, new BeaconDeserializer());
        builder.registerTypeAdapter(Location.class, new LocationDeserializer());

        builder.registerTypeAdapter(AlarmState.class, new AlarmStateDeserializer());
        builder.registerTypeAdapter(TagGroup.class, new TagGroupDeserializer());
        builder.registerTypeAdapter(Tag.class, new TagDeserializer());
        builder.registerTypeAdapter(AlertEvent.class, new AlertEventDeserializer());
        builder.registerTypeAdapter(Alarm.class, new AlarmDeserializer());
        builder.registerTypeAdapter(UserStatus.class, new UserStatusDeserializer());

        builder.registerTypeAdapter(AlarmHistory.class, new AlarmHistoryDeserializer());
        builder.registerTypeAdapter(PagingInfo.class, new PagingInfoDeserializer());

        // This deserializer is keyed to the full parameterized type. It applies only when callers
        // pass this same type to fromJson(String, Type); a raw PagingCollection.class request does
        // not reach it. It is given AlarmHistory.class as its element type.
        Type type = new TypeToken<PagingCollection<AlarmHistory>>() {}.getType();
        builder.registerTypeAdapter(type, new PagingCollectionDeserializer<AlarmHistory>(AlarmHistory.class));

        // A created Gson cannot gain adapters, so every registration must come before this line.
        _gson = builder.create();
    }


    /**
     * A Class cannot carry type arguments, so generic results such as
     * PagingCollection<AlarmHistory> need the Type overload. Gson returns null for null or empty
     * json.
     */
    public static  <T> T fromJson(String json, Class<T> clazz) {
        return _gson.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type typeToken) {
        return _gson.fromJson(json, typeToken);
    }

    public static String toJson(Object object) {
        // Uses the runtime class, so a subclass instance gets its own class's adapter. A null
        // object throws NullPointerException from getClass.
        return _gson.toJson(object, object.getClass());
    }

    /**
     * Lets the caller name the type to serialize as, for example Calendar.class for a
     * GregorianCalendar, which picks the registered adapter that applies.
     */
    public static String toJson(Object object, Class obj) {
        return _gson.toJson(object, obj);
    }
}
