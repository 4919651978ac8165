package com.zalveren.alert.mobile.v2;

import static com.zalveren.alert.mobile.v2.HistoryJobTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.jalvero.atableview.view.ATableView;
import com.zalveren.alert.mobile.v2.activities.LoginActivity;
import com.zalveren.alert.mobile.v2.activities.MainActivity;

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

            // the system hands each tag to the reader callback, on its own thread
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(host.top());
            for (String next : new String[]{"Boiler room door", "Main entrance"}) {
                Thread reader = new Thread(() -> shadowOf(nfc).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag()));
                reader.start();
                host.pump(5000, () -> !reader.isAlive() && host.texts().toString().contains("Head for this beacon " + next));
                assertTrue(host.texts().toString(), host.texts().toString().contains("Head for this beacon " + next));
            }
            // one patrol alarm (type 5) from this phone per beacon read
            host.pump(3000, () -> server.state().getAsJsonArray("mobileAlarms").size() == 2);
            for (JsonElement alarm : server.state().getAsJsonArray("mobileAlarms")) {
                assertEquals(5, alarm.getAsJsonObject().get("alarmType").getAsInt());
                assertEquals("0600000001", alarm.getAsJsonObject().get("deviceNumber").getAsString());
            }
            assertEquals(2, server.state().getAsJsonArray("mobileAlarms").size());
        } finally {
            server.stop();
        }
    }
}
