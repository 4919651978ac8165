package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.ListView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.zalveren.alert.mobile.v2.tasks.PlaySoundAndVibrateAsyncTask;
import standin.alertserver.AlertServer;

/** An incoming alarm, pushed by the stand-in over UDP: rows, sound, vibration, call dialog (Ack → AckCall, AckAlarm), auto AckCalls. Shared helpers below. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class IncomingAlertJobTest {

    @Test
    public void newAlarmRingsAndItsCallDialogAcksCallAndAlarm() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            host.firstRun(server);
            AlarmListJobTest.setPref(host, R.string.accept_call_ack_alarm, true);
            sounds(host);
            // two alarms raised in the same second: a history row each
            while (System.currentTimeMillis() % 1000 > 100) Thread.sleep(5);
            java.util.concurrent.Future<String> crane = java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> admin(server, "raise?name=Crane+2+overload&priority=2"));
            admin(server, "raise?name=Pump+stopped&priority=1");
            crane.get();
            host.pump(5000, () -> shown("Pump stopped") != null && shown("Crane 2 overload") != null && PlaySoundAndVibrateAsyncTask.getInstance().isPlaying());
            assertEquals(List.of("3"), rows(host, "SELECT STATE FROM ALARM WHERE MESSAGE='Pump stopped'"));
            assertEquals(1, rows(host, "SELECT * FROM ALARM_HISTORY WHERE MESSAGE='Pump stopped'").size());
            assertEquals(1, rows(host, "SELECT * FROM ALARM_HISTORY WHERE MESSAGE='Crane 2 overload'").size());
            assertEquals(rows(host, "SELECT ALARM_TIME FROM ALARM WHERE MESSAGE='Pump stopped'"), rows(host, "SELECT ALARM_TIME FROM ALARM WHERE MESSAGE='Crane 2 overload'"));
            assertTrue(PlaySoundAndVibrateAsyncTask.getInstance().isPlaying());
            assertTrue(shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

            // tick Pump stopped, Ack: AckCall, then (after login) AckAlarm; the server's ack push updates its row only
            Dialog call = shown("Pump stopped");
            ListView alarms = call.findViewById(R.id.lv_alarms);
            for (int i = 0; i < alarms.getChildCount(); i++) {
                List<String> texts = new java.util.ArrayList<>();
                Host.collect(alarms.getChildAt(i), texts);
                if (texts.toString().contains("Pump stopped")) alarms.getChildAt(i).findViewById(R.id.chkAck).performClick();
            }
            call.findViewById(R.id.btn_ack).performClick();
            AlarmListJobTest.login(host, "secret");
            host.pump(10000, () -> rows(host, "SELECT STATE FROM ALARM WHERE MESSAGE='Pump stopped'").equals(List.of("1")));
            assertEquals(List.of("1"), rows(host, "SELECT STATE FROM ALARM WHERE MESSAGE='Pump stopped'"));
            host.pump(5000, () -> rows(host, "SELECT ACK_USER FROM ALARM_HISTORY WHERE MESSAGE='Pump stopped'").equals(List.of("operator")));
            assertEquals(List.of("operator"), rows(host, "SELECT ACK_USER FROM ALARM_HISTORY WHERE MESSAGE='Pump stopped'"));
            assertEquals(List.of("null"), rows(host, "SELECT ACK_USER FROM ALARM_HISTORY WHERE MESSAGE='Crane 2 overload'"));
            assertFalse(PlaySoundAndVibrateAsyncTask.getInstance().isPlaying());
            // the accepted call, then the ack push's call (call_acknowledgment_auto_ack)
            host.pump(5000, () -> acks(server).equals("[true, true]"));
            assertEquals("[true, true]", acks(server));

            // with call_alarm_auto_ack a new alarm's call is acked without a dialog
            AlarmListJobTest.setPref(host, R.string.call_alarm_auto_ack, true);
            admin(server, "raise?name=Smoke+detected&priority=1");
            host.pump(5000, () -> acks(server).equals("[true, true, true]"));
            assertEquals("[true, true, true]", acks(server));
            assertNull(shown("Smoke detected"));
        } finally {
            server.stop();
        }
    }

    // ------------------------------------------------------------------ host capabilities

    /** The device's sounds: the app's raw alarm sound is playable (Robolectric has no media files). */
    static void sounds(Host host) {
        Uri uri = Uri.parse("android.resource://" + host.app.getPackageName() + "/raw/alarm");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** The AckCall requests the server received: their bAck values in order. */
    static String acks(AlertServer server) {
        return server.state().getAsJsonArray("ackCalls").asList().stream().map(a -> a.getAsJsonObject().get("bAck").getAsBoolean()).toList().toString();
    }

    /** The stand-in server's operator console (raise, reset, message, event). */
    static String admin(AlertServer server, String what) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.port() + "/admin/" + what).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** A showing dialog that holds the text (Google's "no Play services" dialog may be over it). */
    static Dialog shown(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            List<String> out = new java.util.ArrayList<>();
            if (d.isShowing()) Host.collect(d.getWindow().getDecorView(), out);
            if (out.toString().contains(text)) return d;
        }
        return null;
    }

    /** The rows of the app's database, one string per row. */
    static List<String> rows(Host host, String sql) {
        List<String> out = new java.util.ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("AlertMobile.db3").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                out.add(row.toString());
            }
        }
        return out;
    }
}
