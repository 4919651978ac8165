/*
 * Exercises the site-connection-lost alert with the pref on and a 30 s delay. A first raised alarm
 * shows the link works; then the server stops, and loseTheSite advances the main looper until the
 * site shows as disconnected. Restarting on the same port and pushing another alarm reconnects the
 * site, and 31 s later no "Connection lost" is shown. Stopping again and waiting past the delay
 * must show it together with the site name "Plant".
 */
package com.zalveren.alert.mobile.v2;

import static com.zalveren.alert.mobile.v2.IncomingAlertJobTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zalveren.alert.mobile.v2.managers.SiteManager;
import standin.alertserver.AlertServer;

/** Site connection lost: with the pref on, a stopped server raises the alert after the delay; reconnecting in time cancels it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SiteConnectionLostJobTest {

    @Test
    public void stoppedServerRaisesTheAlertAfterTheDelayAndReconnectingCancelsIt() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            host.firstRun(server);
            AlarmListJobTest.setPref(host, R.string.pref_gen_site_connection_lost_alarm, true);
            // The delay is written straight into the default shared preferences as an int, without
            // a settings screen; commit writes it synchronously before the next step.
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt(host.app.getString(R.string.pref_gen_site_connection_lost_delay), 30).commit();
            // The port is kept so the restarted server listens at the address the phone already
            // uses.
            int port = server.port();
            admin(server, "raise?name=Fan+fault");
            host.pump(5000, () -> rows(host, "SELECT * FROM ALARM WHERE MESSAGE='Fan fault'").size() == 1);

            // the server stops; 70 s of silence later the phone's RegisterDevice fails: the site is lost
            server.stop();
            loseTheSite(host);
            // the server is back and pushes again before the 30 s: the phone registers, no alert
            server.start(port);
            admin(server, "raise?name=Fan+fault+2");
            host.pump(5000, () -> SiteManager.getInstance().getSiteList().get(0).isConnected());
            // 31 s is one second past the 30 s delay, so an alert still pending from the first
            // loss would be due by now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            // With a condition that is never true, this pump lasts its full 2 s, letting any alert
            // appear before the assertNull.
            host.pump(2000, () -> false);
            assertNull(shown("Connection lost"));

            server.stop();
            loseTheSite(host);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            host.pump(5000, () -> shown("Connection lost") != null);
            assertNotNull(host.texts().toString(), shown("Connection lost"));
            assertNotNull(shown("Plant"));
        } finally {
            server.stop();
        }
    }

    /**
     * Moves the main looper's clock 71 s, one past the 70 s of silence, then waits up to 10 s for
     * the first site to report disconnected and fails if it does not.
     */
    private static void loseTheSite(Host host) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(71));
        host.pump(10000, () -> !SiteManager.getInstance().getSiteList().get(0).isConnected());
        assertFalse(SiteManager.getInstance().getSiteList().get(0).isConnected());
    }
}
