package com.zalveren.alert.mobile.v2;

import static com.zalveren.alert.mobile.v2.IncomingAlertJobTest.*;
import static org.junit.Assert.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.alertserver.AlertServer;

/** Incoming alarms as Android notifications (pref_notif_android): Accept/Refuse actions reach AckCallReceiver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AlarmNotificationJobTest {

    @Test
    public void withAndroidNotificationsAnAlarmIsNotifiedAndRefusedFromTheNotification() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            // each level's channel vibrates for that level's time
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt(host.app.getString(R.string.alarm_low_priority_vibration_time), 7).commit();
            host.firstRun(server);
            AlarmListJobTest.setPref(host, R.string.pref_notif_android, true);
            // The raise answers with JSON whose alarm.Id is kept, because the reset further down
            // needs it.
            String id = com.google.gson.JsonParser.parseString(admin(server, "raise?name=Gas+leak&priority=1"))
                    .getAsJsonObject().getAsJsonObject("alarm").get("Id").getAsString();
            NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            // alarmNotification returns null until a notification is posted, so the looper is
            // pumped for up to 5 s until one shows.
            host.pump(5000, () -> alarmNotification(nm) != null);
            Notification n = alarmNotification(nm);
            assertEquals("Gas leak", n.extras.getString(Notification.EXTRA_TEXT));
            // A priority-1 raise lands on CHANNEL_ALARM_LEVEL_2, and the low-priority time of 7
            // set before the first run gives the pattern {0, 7000}: no delay, then 7000 ms of
            // vibration.
            assertArrayEquals(new long[]{0, 7000}, nm.getNotificationChannel("CHANNEL_ALARM_LEVEL_2").getVibrationPattern());
            assertEquals(1, rows(host, "SELECT * FROM ALARM WHERE MESSAGE='Gas leak'").size());
            assertEquals("Refuse", n.actions[1].title.toString());
            // Sending the second action's PendingIntent stands for a tap on Refuse.
            n.actions[1].actionIntent.send();
            // acks lists the acks the server got as text, so "[false]" is the single refusal.
            host.pump(5000, () -> acks(server).equals("[false]"));
            assertEquals("[false]", acks(server));
            assertNull(alarmNotification(nm));

            // Resetting on the server leads to a history row with RESET_TIME set, the row's STATE
            // "2" and a second ack of true.
            admin(server, "reset?id=" + id);
            host.pump(5000, () -> rows(host, "SELECT * FROM ALARM_HISTORY WHERE MESSAGE='Gas leak' AND RESET_TIME IS NOT NULL").size() == 1);
            assertEquals(1, rows(host, "SELECT * FROM ALARM_HISTORY WHERE MESSAGE='Gas leak' AND RESET_TIME IS NOT NULL").size());
            assertEquals(List.of("2"), rows(host, "SELECT STATE FROM ALARM WHERE MESSAGE='Gas leak'"));
            host.pump(5000, () -> acks(server).equals("[false, true]"));
            assertEquals("the reset is acked (call_reset_auto_ack)", "[false, true]", acks(server));
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running
            // for the next test.
            server.stop();
        }
    }

    /**
     * Scans the active notifications and returns the first one on a channel whose id starts with
     * CHANNEL_ALARM, or null if there is none; it serves both as a pump condition and as the check
     * that the notification is gone.
     */
    static Notification alarmNotification(NotificationManager nm) {
        for (android.service.notification.StatusBarNotification s : nm.getActiveNotifications())
            if (s.getNotification().getChannelId().startsWith("CHANNEL_ALARM")) return s.getNotification();
        return null;
    }
}
