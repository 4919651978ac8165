package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.app.Activity;
import com.zalveren.alert.mobile.v2.activities.LoginActivity;
import com.zalveren.alert.mobile.v2.activities.MainActivity;
import org.junit.Test;
import standin.alertserver.AlertServer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: the app from its launcher, as the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host().grantPermissions();
        Activity first = host.launch();
        // Prints the top activity and its visible texts, and saves a screenshot under target, so
        // the start screen can be looked at by hand.
        System.out.println("Screen: " + host.top().getClass().getSimpleName() + " " + host.texts());
        System.out.println("Picture: " + host.screenshot("start.png").getAbsolutePath());
        assertNotNull(first);
    }

    @Test
    public void firstRunReachesTheServersAlarms() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            host.firstRun(server);
            // the list fills on Refresh, which asks for a session first
            host.tapMenu(R.id.refresh_item);
            host.waitFor(LoginActivity.class, 5000);
            host.type(R.id.edit_login, "operator");
            host.type(R.id.edit_password, "secret");
            host.tapMenu(R.id.done_item);
            host.waitFor(MainActivity.class, 10000);
            // The texts are polled for up to 10 s until the server's alarm appears; the assertion
            // below prints all texts if it does not.
            host.pump(10000, () -> host.texts().toString().contains("Boiler room"));
            System.out.println("Screen: " + host.top().getClass().getSimpleName() + " " + host.texts());
            host.screenshot("first-run.png");
            assertTrue(host.texts().toString(), host.texts().toString().contains("Boiler room: pressure above 8 bar"));
        } finally {
            server.stop();
        }
    }
}
