package com.zalveren.alert.mobile.v2;

import static com.zalveren.alert.mobile.v2.HistoryJobTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.jalvero.atableview.view.ATableView;
import com.zalveren.alert.mobile.v2.activities.LoginActivity;
import com.zalveren.alert.mobile.v2.activities.MainActivity;
import com.zalveren.alert.mobile.v2.datas.DatabaseHelper;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

import standin.alertserver.AlertServer;

/** Patrols from the drawer, on the site's web server: the list, one patrol started, its first beacon read by NFC. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PatrolJobTest {

    @Test
    public void startPatrolAndReadBeacon() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        // the phone has NFC
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // an install still at database version 93, whose patrol table has an older shape
        SQLiteDatabase db = new DatabaseHelper(host.app).getWritableDatabase();
        db.execSQL("DROP TABLE PATROL_BEACON");
        db.execSQL("DROP TABLE PATROL");
        db.execSQL("CREATE TABLE PATROL (ID INTEGER PRIMARY KEY)");
        db.setVersion(93);
        db.close();
        try {
            host.firstRun(server);
            PushJobTest.addWebServer(host, server);
            host.top().findViewById(R.id.btnPatrol).performClick();
            host.pump(1000, () -> Host.dialog() != null);
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            // log in on the web server (the Wi-Fi server has no GetPatrol)
            host.waitFor(LoginActivity.class, 5000);
            ((Spinner) host.top().findViewById(R.id.spin_server)).setSelection(2);
            host.type(R.id.edit_login, "operator");
            host.type(R.id.edit_password, "secret");
            host.tapMenu(R.id.done_item);
            host.waitFor(MainActivity.class, 10000);
            host.pump(5000, () -> rows(host).contains("Night round"));
            ATableView table = table(host);
            table.performItemClick(table.getChildAt(1), 1, 1);
            host.pump(3000, () -> host.texts().toString().contains("Main entrance"));
            assertTrue(host.texts().toString(), host.texts().toString().contains("Head for this beacon Main entrance"));

            // the system hands each tag to the reader callback, on its own thread; a tag that is not
            // the beacon shown neither advances nor raises an alarm
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(host.top());
            Thread stranger = new Thread(() -> shadowOf(nfc).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag()));
            stranger.start();
            host.pump(5000, () -> !stranger.isAlive());
            host.pump(500, () -> false);
            assertTrue(host.texts().toString(), host.texts().toString().contains("Head for this beacon Main entrance"));
            assertEquals(0, server.state().getAsJsonArray("mobileAlarms").size());
            for (String[] read : new String[][]{{"04A1B2C3D4E5F6", "Boiler room door"}, {"04F6E5D4C3B2A1", "Main entrance"}}) {
                Tag tag = Tag.createMockTag(new BigInteger(read[0], 16).toByteArray(), new int[0], new Bundle[0], 0);
                Thread reader = new Thread(() -> shadowOf(nfc).dispatchTagDiscovered(tag));
                reader.start();
                host.pump(5000, () -> !reader.isAlive() && host.texts().toString().contains("Head for this beacon " + read[1]));
                assertTrue(host.texts().toString(), host.texts().toString().contains("Head for this beacon " + read[1]));
            }
            // one patrol alarm (type 5) from this phone per beacon read
            host.pump(3000, () -> server.state().getAsJsonArray("mobileAlarms").size() == 2);
            for (JsonElement alarm : server.state().getAsJsonArray("mobileAlarms")) {
                assertEquals(5, alarm.getAsJsonObject().get("alarmType").getAsInt());
                assertEquals("0600000001", alarm.getAsJsonObject().get("deviceNumber").getAsString());
            }
            assertEquals(2, server.state().getAsJsonArray("mobileAlarms").size());

            // back on the list, the edit mode allows selecting rows; a patrol whose list is left
            // (the page chosen is in place) before it loads opens nothing
            host.top().onBackPressed();
            host.pump(3000, () -> rows(host).contains("Night round"));
            host.tapMenu(R.id.edit_item);
            assertTrue(table(host).getAllowsSelection());
            table(host).performItemClick(table(host).getChildAt(1), 1, 1);
            host.top().findViewById(R.id.btnAbout).performClick();
            ((MainActivity) host.top()).getSupportFragmentManager().executePendingTransactions();
            host.pump(3000, () -> false);
            assertFalse(host.texts().toString(), host.texts().toString().contains("Head for this beacon"));
        } finally {
            server.stop();
        }
    }
}
