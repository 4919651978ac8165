/*
 * Checks push delivery for a web server added to the first site. A Firebase token and then a Pushy
 * token must each reach the AlertServer's web device record. Messages through both channels must
 * then show on screen or be stored in the ALARM table. The test calls FirebaseListenerService
 * directly and broadcasts to PushyReceiver. The helpers are static, so PatrolJobTest also calls
 * addWebServer. addWebServer must run after firstRun because it reads the first site from
 * SiteManager.
 */
package com.zalveren.alert.mobile.v2;

import static com.zalveren.alert.mobile.v2.IncomingAlertJobTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import com.google.firebase.messaging.RemoteMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zalveren.alert.mobile.sdk.services.FirebaseListenerService;
import com.zalveren.alert.mobile.v2.entities.ServerWeb;
import com.zalveren.alert.mobile.v2.entities.Site;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.zalveren.alert.mobile.v2.receivers.PushyReceiver;
import me.pushy.sdk.model.PushyDeviceCredentials;
import me.pushy.sdk.util.PushyAuthentication;
import standin.alertserver.AlertServer;

/**
 * Push in for a web server of the site: Firebase and Pushy messages (keys g, n, d) reach the alert path, new
 * tokens are sent with RegisterAndroidDevice. The host hands the app what Google's and Pushy's servers would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PushJobTest {

    @Test
    public void pushesReachTheAlertPathAndNewTokensAreRegistered() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            host.firstRun(server);
            addWebServer(host, server);

            // Robolectric's create() runs the service's onCreate, so the callbacks below are
            // called on a service set up as the system would set it up.
            FirebaseListenerService fcm = Robolectric.buildService(FirebaseListenerService.class).create().get();
            fcm.onNewToken("fcm-token-1");
            // Registration is asynchronous, and registrationId returns an empty string until a web
            // device exists, so the wait compares with equals instead of failing on the first
            // read.
            host.pump(5000, () -> registrationId(server).equals("fcm-token-1"));
            assertEquals("fcm-token-1", registrationId(server));
            fcm.onMessageReceived(new RemoteMessage.Builder("gw@fcm.googleapis.com").addData("g", "GW-STANDIN").addData("n", "ALERT-MAIN")
                    .addData("d", "{\"AE\":{\"i\":77,\"n\":\"Tank level low\",\"p\":2,\"s\":3,\"at\":260101120000,\"m\":\"Tank level low\"}}").build());
            host.pump(5000, () -> shown("Tank level low") != null);
            assertNotNull(host.texts().toString(), shown("Tank level low"));
            // A count of exactly 1 catches the same alarm being stored twice, not only its
            // absence.
            assertEquals(1, rows(host, "SELECT * FROM ALARM WHERE MESSAGE='Tank level low'").size());

            // Pushy: the device holds Pushy credentials, the user turns Pushy on and opens the app again
            PushyAuthentication.saveDeviceCredentials(new PushyDeviceCredentials("pushy-token-1", "pushy-key"), host.app);
            AlarmListJobTest.setPref(host, R.string.pref_notif_android_use_pushy, true);
            host.launch();
            // The longer wait covers the relaunch, which happens before the saved Pushy token can
            // reach the server.
            host.pump(10000, () -> registrationId(server).equals("pushy-token-1"));
            assertEquals("pushy-token-1", registrationId(server));
            pushy(host, "{\"ER\":{\"d\":260101121000,\"m\":\"Door B12 closed\"}}");
            host.pump(5000, () -> shown("Door B12 closed") != null);
            assertNotNull(host.texts().toString(), shown("Door B12 closed"));
            // This message is checked only in the database, by waiting for exactly one matching
            // ALARM row.
            pushy(host, "{\"IE\":{\"i\":78,\"n\":\"Tank refilled\",\"p\":5,\"s\":3,\"at\":260101120500,\"m\":\"Tank refilled\"}}");
            host.pump(5000, () -> rows(host, "SELECT * FROM ALARM WHERE MESSAGE='Tank refilled'").size() == 1);
            assertEquals(1, rows(host, "SELECT * FROM ALARM WHERE MESSAGE='Tank refilled'").size());
        } finally {
            server.stop();
        }
    }

    /** A web server on the site, made as ServerWebAlertListActivity saves one (its UI needs Play services). */
    static void addWebServer(Host host, AlertServer server) throws Exception {
        // Takes the first site, so firstRun must already have created one; on an empty list,
        // get(0) throws.
        Site site = SiteManager.getInstance().getSiteList().get(0);
        // The g and n values later sent in the pushes are the same strings passed here, and the
        // address targets the local AlertServer's port.
        ServerWeb web = new ServerWeb(host.app, site.getId(), "GW-STANDIN", "127.0.0.1", server.port(), false, "ALERT-MAIN");
        web.initialize();
        // Once registration finishes, the callback adds the server to the site; any exception from
        // addServer is rethrown wrapped in IllegalStateException.
        web.registerDeviceAsync(host.app, (sender, e) -> {
            try {
                SiteManager.getInstance().addServer(site.getId(), web);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }, null).execute();
        // The registration runs in the background, so the site's server list is polled for up to
        // five seconds before the assertion.
        host.pump(5000, () -> site.getServers().contains(web));
        assertTrue(site.getServers().contains(web));
    }

    /** A Pushy message as Pushy's service delivers it to the app (broadcast "pushy.me"). */
    static void pushy(Host host, String d) {
        // An explicit broadcast to PushyReceiver with the same g and n as addWebServer, so only d
        // changes between calls.
        host.app.sendBroadcast(new Intent(host.app, PushyReceiver.class).setAction("pushy.me")
                .putExtra("g", "GW-STANDIN").putExtra("n", "ALERT-MAIN").putExtra("d", d));
    }

    static String registrationId(AlertServer server) {
        // Returns the registrationId of the first device of kind web. If no such device exists
        // yet, it returns an empty string, so callers can compare without a null check.
        for (com.google.gson.JsonElement d : server.state().getAsJsonArray("devices"))
            if (d.getAsJsonObject().get("kind").getAsString().equals("web")) return d.getAsJsonObject().get("registrationId").getAsString();
        return "";
    }
}
