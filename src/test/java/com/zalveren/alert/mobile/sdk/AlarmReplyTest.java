/*
 * Parses a three-element JSON reply through JsonUtils.fromJson, using a TypeToken for
 * ArrayList<Alarm>, and checks what each element becomes. The first element uses full key names
 * and a /Date(ms)/ time. The second uses one- and two-letter keys with a packed time and an ack
 * offset. The third has no id.
 */
package com.zalveren.alert.mobile.sdk;

import static org.junit.Assert.*;

import com.google.gson.reflect.TypeToken;
import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;
import com.zalveren.alert.mobile.sdk.helpers.JsonUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;

/** A GetAlarmList reply, in long and short keys, read into the sdk's entities. */
public class AlarmReplyTest {

    @Test
    public void alarmListReplyGivesAlarms() {
        String reply = "[{\"Id\":7,\"Name\":\"Door\",\"Priority\":900,\"State\":3,\"AlarmTime\":\"/Date(1700000000000)/\",\"Message\":\"open\"},"
                + "{\"i\":8,\"n\":\"Pump\",\"p\":5,\"s\":34,\"at\":231114221320,\"kt\":90,\"ku\":\"bob\"},"
                + "{\"Name\":\"no id\"}]";
        List<Alarm> alarms = JsonUtils.fromJson(reply, new TypeToken<ArrayList<Alarm>>() {}.getType());

        // The size counts the null entry produced for the third element, so the list is expected
        // to hold all three positions.
        assertEquals(3, alarms.size());
        Alarm door = alarms.get(0);
        assertEquals(7, door.getId());
        assertEquals("Door", door.getName());
        assertEquals(900, door.getPriority());
        assertEquals(AlarmState.ActiveNoAck, door.getAlarmState());
        // The /Date(…)/ wrapper is expected to give back exactly the milliseconds inside it.
        assertEquals(1700000000000L, door.getAlarmTime().getTimeInMillis());
        assertEquals("open", door.getMessage());
        assertFalse(door.isMasked());

        // 34 is InactiveNoAck + masked; "at" is yyMMddHHmmss in UTC, "kt" seconds after it
        Alarm pump = alarms.get(1);
        assertEquals(AlarmState.InactiveNoAck, pump.getAlarmState());
        assertTrue(pump.isMasked());
        Calendar at = pump.getAlarmTime();
        // The calendar is switched to UTC before its fields are read, so the year and hour checks
        // do not depend on the test machine's time zone. The leading 23 of "at" gives 2023, and
        // the 22 in the hour position gives hour 22.
        at.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(2023, at.get(Calendar.YEAR));
        assertEquals(22, at.get(Calendar.HOUR_OF_DAY));
        // A "kt" of 90 seconds puts the ack time 90 × 1000 = 90,000 ms after the alarm time.
        assertEquals(90_000L, pump.getAckTime().getTimeInMillis() - pump.getAlarmTime().getTimeInMillis());
        assertEquals("bob", pump.getAckUser());

        // an element without an id is no alarm
        assertNull(alarms.get(2));
    }
}
