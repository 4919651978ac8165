/*
 * Runs a Refresh that needs a login against a test server whose seed sets a 600-second session
 * timeout. A wrong password must keep LoginActivity open with "Invalid user". The correct one,
 * with save-login ticked, must let the waiting Refresh finish with three alarms. After 601 idle
 * seconds on the main looper, the server must hold no session and the app must mark no server
 * logged in. A second Refresh then opens a new session without the login screen.
 */
package com.zalveren.alert.mobile.v2;

import static com.zalveren.alert.mobile.v2.AlarmListJobTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.zalveren.alert.mobile.v2.activities.LoginActivity;
import com.zalveren.alert.mobile.v2.activities.MainActivity;
import com.zalveren.alert.mobile.v2.entities.Server;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.alertserver.AlertServer;

/** The login a call leads to, and the session's timeout, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LoginJobTest {

    @Test
    public void wrongPasswordThenSavedLoginAndSessionTimeout() throws Exception {
        Host host = new Host();
        // Uses a custom server rather than Host.server() because its seed carries the session
        // timeout.
        AlertServer server = serverWithSessionTimeout(host, 600);
        try {
            host.firstRun(server);
            host.tapMenu(R.id.refresh_item);
            host.waitFor(LoginActivity.class, 5000);
            ((Spinner) host.top().findViewById(R.id.spin_server)).setSelection(1);
            login(host, "wrong");
            assertTrue(host.texts().toString(), host.top() instanceof LoginActivity && host.texts().contains("Invalid user"));
            // Dismisses the error dialog so that the login form can be used again.
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            host.top().findViewById(R.id.chk_save_login).performClick();
            login(host, "secret");
            // the waiting Refresh runs again
            host.waitFor(MainActivity.class, 5000);
            host.pump(5000, () -> host.texts().toString().contains("Alarms (3)"));
            assertTrue(host.texts().toString(), host.texts().toString().contains("Alarms (3)"));
            // the app closes its session when the server's timeout has passed
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
            // the server's close and then the app's own completion of it
            host.pump(5000, () -> server.state().getAsJsonArray("sessions").size() == 0
                    && SiteManager.getInstance().getSiteList().get(0).getServers().stream().noneMatch(Server::isLogged));
            assertEquals(0, server.state().getAsJsonArray("sessions").size());
            // with the login saved, Refresh opens a new session without asking
            host.tapMenu(R.id.refresh_item);
            host.pump(10000, () -> server.state().getAsJsonArray("sessions").size() == 1);
            assertTrue(host.top() instanceof MainActivity);
            // The single open session must have id 2, which separates it from the session of the
            // first login.
            assertEquals(2, server.state().getAsJsonArray("sessions").get(0).getAsJsonObject().get("id").getAsInt());
        } finally {
            server.stop();
        }
    }

    /** The stand-in server of Host.server(), its seed with a session timeout of `seconds`. */
    private static AlertServer serverWithSessionTimeout(Host host, int seconds) throws Exception {
        // The app listens for UDP on the port stored in this preference, which is the port the
        // server below pushes to.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(host.app.getString(R.string.listening_wifi_port), String.valueOf(host.udpPort)).commit();
        // The seed is a temporary copy, so the shared stubs file stays unchanged for the other
        // tests.
        File seed = File.createTempFile("alertserver", ".json");
        seed.deleteOnExit();
        // The pattern allows any number of spaces after the colon; for example, "sessionTimeout":
        // 0 becomes "sessionTimeout": 600. A seed without that exact text is written unchanged.
        Files.writeString(seed.toPath(), Files.readString(Paths.get("stubs/alertserver-data.json"))
                .replaceFirst("\"sessionTimeout\": *0", "\"sessionTimeout\": " + seconds));
        AlertServer server = new AlertServer(seed.getPath(), "127.0.0.1", host.udpPort);
        server.start(0);
        return server;
    }
}
