package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalvero.atableview.view.ATableView;
import com.zalveren.alert.mobile.v2.activities.LoginActivity;
import com.zalveren.alert.mobile.v2.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.alertserver.AlertServer;

/** Patrols from the drawer on a web server: the list, one patrol started, and its first beacon read by NFC. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PatrolJobTest {

    @Test
    public void startPatrolAndReadBeacon() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
        org.robolectric.Shadows.shadowOf(host.app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        try {
            host.firstRun(server);
            PushJobTest.addWebServer(host, server);
            host.top().findViewById(R.id.btnPatrol).performClick();
            host.pump(1000, () -> Host.dialog() != null);
            System.out.println("Dialog: " + host.texts());
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            host.pump(5000, () -> host.top() instanceof LoginActivity);
            if (host.top() instanceof LoginActivity) {
                ((android.widget.Spinner) host.top().findViewById(R.id.spin_server)).setSelection(2);
                host.type(R.id.edit_login, "operator");
                host.type(R.id.edit_password, "secret");
                host.tapMenu(R.id.done_item);
                host.waitFor(MainActivity.class, 10000);
            }
            host.pump(5000, () -> rows(host).size() >= 2);
            System.out.println("Rows: " + rows(host));
            if (rows(host).size() < 2) { host.tapMenu(R.id.refresh_item); host.pump(5000, () -> rows(host).size() >= 2); }
            System.out.println("Rows: " + rows(host));
            ATableView table = table(host);
            table.performItemClick(table.getChildAt(1), 1, 1);
            host.pump(3000, () -> host.texts().toString().contains("Main entrance"));
            System.out.println("Screen: " + host.texts());
            host.screenshot("patrol.png");
            android.nfc.NfcAdapter nfc = android.nfc.NfcAdapter.getDefaultAdapter(host.top());
            Thread reader = new Thread(() -> org.robolectric.Shadows.shadowOf(nfc).dispatchTagDiscovered(org.robolectric.shadows.ShadowNfcAdapter.createMockTag()));
            reader.start();
            host.pump(5000, () -> !reader.isAlive() && host.texts().toString().contains("Boiler room door"));
            System.out.println("Screen: " + host.texts());
            host.pump(2000, () -> false);
            System.out.println(server.state().get("mobileAlarms"));
            host.screenshot("patrol2.png");
        } finally {
            server.stop();
        }
    }

    private static List<String> rows(Host host) {
        List<String> texts = new ArrayList<>();
        Host.collect(table(host), texts);
        return texts;
    }

    private static View find(View v, Class<?> cls) {
        if (cls.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) return f;
        }
        return null;
    }

    private static ATableView table(Host host) {
        return Host.findTable(((MainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView());
    }
}
