/*
 * Opens the first alarm from the logged-in list and drives the detail's menu: Ack, Mask twice,
 * Refresh after spoiling the phone's cached copy, then Share. After each step it waits for the
 * screen text and checks the alarm record on the server. Share is checked through the ACTION_SEND
 * intent the activity started.
 */
package com.zalveren.alert.mobile.v2;

import static com.zalveren.alert.mobile.v2.AlarmListJobTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.v2.managers.AlarmManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.alertserver.AlertServer;

/** The alarm detail, opened from the alarm list, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AlarmDetailJobTest {

    @Test
    public void sectionsAckMaskRefreshShare() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            loggedInList(host, server);
            tapRow(host, 1);
            // The regex runs over all the screen's texts joined together, so it checks that the
            // status, the value and the message section appear in that order.
            assertTrue(host.texts().toString(), host.texts().toString().matches(".*Alarm.*Active, not acknowledged.*8.4 bar.*Message.*Boiler room.*"));
            host.tapMenu(R.id.ack_item);
            host.pump(5000, () -> host.texts().toString().contains("Active, acknowledged"));
            assertEquals(1, alarm(server, 1).get("State").getAsInt());
            assertTrue(host.texts().toString(), host.texts().toString().matches(".*Active, acknowledged.*Ack.*operator.*"));
            // Mask is tapped twice. The first tap is expected to set Masked on the server and the
            // second to clear it again.
            host.tapMenu(R.id.mask_item);
            host.pump(5000, () -> host.texts().toString().contains("Masked"));
            assertTrue(alarm(server, 1).get("Masked").getAsBoolean());
            host.tapMenu(R.id.mask_item);
            host.pump(5000, () -> !host.texts().toString().contains("Masked"));
            assertFalse(alarm(server, 1).get("Masked").getAsBoolean());
            // A stale copy on the phone: Refresh brings the server's back
            long siteId = SiteManager.getInstance().getSiteList().get(0).getId();
            Alarm cached = AlarmManager.getInstance().getAlarm(siteId, 1);
            cached.setValue("stale");
            AlarmManager.getInstance().save(siteId, cached);
            host.tapMenu(R.id.refresh_item);
            host.pump(5000, () -> host.texts().toString().contains("8.4 bar"));
            assertTrue(host.texts().toString(), host.texts().toString().contains("8.4 bar"));
            host.tapMenu(R.id.share_item);
            Intent sent;
            // Started activities are queued, so any others are skipped until one with ACTION_SEND
            // turns up. If none was started, sent is null and the next line fails.
            do sent = shadowOf(host.top()).getNextStartedActivity(); while (sent != null && !Intent.ACTION_SEND.equals(sent.getAction()));
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Boiler room: pressure above 8 bar"));
        } finally {
            server.stop();
        }
    }
}
