/*
 * Checks the app's Wi-Fi link to the alarm server in three stages. After the first run, the
 * server's device list must hold the phone, with a non-empty sent address and a registration time.
 * An admin raise must produce a push that the phone acknowledged, followed by one matching ALARM
 * row in the app database. The test then advances the main looper clock: after 60 s the
 * registration time must be unchanged, and after 71 s in total it must have grown. The admin and
 * rows helpers are statically imported from IncomingAlertJobTest.
 */
package com.zalveren.alert.mobile.v2;

import static com.zalveren.alert.mobile.v2.IncomingAlertJobTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.alertserver.AlertServer;

/** The Wi-Fi server link: RegisterDevice on start, UDP pushes acked and dispatched, RegisterDevice again after 70 s of silence. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class WifiLinkJobTest {

    @Test
    public void registersAcksPushesAndRegistersAgainAfterSilence() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            host.firstRun(server);
            // Takes the first entry of the server's devices array, so the phone is expected to be
            // the first device registered.
            JsonObject phone = server.state().getAsJsonArray("devices").get(0).getAsJsonObject();
            assertEquals("0600000001", phone.get("deviceNumber").getAsString());
            assertFalse(phone.get("sentAddress").getAsString().isEmpty());
            // Kept for the silence check below; a new RegisterDevice replaces this entry with a
            // later registeredAt.
            long registered = phone.get("registeredAt").getAsLong();

            // The admin raise replies with the new alarm plus the pushes sent from that raise on;
            // the first push is the one to this phone.
            JsonObject push = JsonParser.parseString(admin(server, "raise?name=Fan+fault")).getAsJsonObject()
                    .getAsJsonArray("pushes").get(0).getAsJsonObject();
            assertTrue(push.toString(), push.get("acked").getAsBoolean());
            // Waits until the app has stored the pushed alarm; the assertion below then rules out
            // a duplicate row.
            host.pump(5000, () -> rows(host, "SELECT * FROM ALARM WHERE MESSAGE='Fan fault'").size() == 1);
            assertEquals(1, rows(host, "SELECT * FROM ALARM WHERE MESSAGE='Fan fault'").size());

            // the server stays silent: 60 s later the phone has not registered again, after 70 s it has
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            // The condition is never true, so this runs for its whole limit, letting anything the
            // 60 s of idling scheduled finish before the check.
            host.pump(1000, () -> false);
            assertEquals(registered, registeredAt(server));
            // 60 s plus 11 s gives 71 s of silence, just past the 70 s after which the phone must
            // register again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            host.pump(5000, () -> registeredAt(server) > registered);
            assertTrue(registeredAt(server) > registered);
        } finally {
            server.stop();
        }
    }

    /**
     * Reads a fresh state dump on each call, so the pump condition above sees a new registration
     * as soon as the server records it.
     */
    private static long registeredAt(AlertServer server) {
        return server.state().getAsJsonArray("devices").get(0).getAsJsonObject().get("registeredAt").getAsLong();
    }
}
