package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.alertserver.AlertServer;

/** The Wi-Fi server link (J20): register on start, UDP pushes acked and dispatched, re-register after silence. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class WifiLinkJobTest {

    @Test
    public void explore() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            host.firstRun(server);
            org.apache.logging.log4j.core.config.Configurator.setRootLevel(org.apache.logging.log4j.Level.TRACE);
            host.pump(3000, () -> server.state().getAsJsonArray("devices").size() > 0);
            System.out.println("STATE devices " + server.state().get("devices"));
            System.out.println("ADMIN " + admin(server, "raise?name=Pump+stopped&priority=1"));
            host.pump(3000, () -> false);
            System.out.println("Screen: " + host.top() + " " + host.texts());
            System.out.println("FRAGS " + ((androidx.fragment.app.FragmentActivity) host.top()).getSupportFragmentManager().getFragments() + " dialogs " + org.robolectric.shadows.ShadowDialog.getShownDialogs() + " latest " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
            System.out.println("ROWS " + rows(host, "SELECT * FROM ALARM") + rows(host, "SELECT * FROM ALARM_HISTORY"));
        } finally {
            server.stop();
        }
    }

    static String admin(AlertServer server, String what) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.port() + "/admin/" + what).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    static String rows(Host host, String sql) {
        StringBuilder out = new StringBuilder();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("AlertMobile.db3").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                out.append("[");
                for (int i = 0; i < c.getColumnCount(); i++) out.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                out.append("]\n");
            }
        }
        return out.toString();
    }
}
