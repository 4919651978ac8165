package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zalveren.alert.mobile.v2.activities.AddSiteActivity;
import com.zalveren.alert.mobile.v2.activities.ServerListActivity;
import com.zalveren.alert.mobile.v2.activities.ServerTypeListActivity;
import com.zalveren.alert.mobile.v2.activities.ServerWebActivity;
import com.zalveren.alert.mobile.v2.activities.ServerWebAlertListActivity;
import com.zalveren.alert.mobile.v2.activities.SiteListActivity;
import standin.alertserver.AlertServer;

/** Sites and their servers, from the Preferences page; a web gateway through the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = PlayServicesShadow.class)
public class SitesServersJobTest {

    @Test
    public void siteWithAWebGatewayIsAddedRenamedAndDeleted() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            host.firstRun(server);
            PrefSteps.drawer(host, R.id.btnPreference);
            PrefSteps.row(host, 2);
            host.waitFor(SiteListActivity.class, 3000);
            host.tapMenu(R.id.add_item);
            host.waitFor(AddSiteActivity.class, 3000);
            // a name that another site has: an error, and no second site of that name
            host.type(R.id.edit_site_name, "Plant");
            // The ok item is not handled, a dialog appears, and the page stays on AddSiteActivity,
            // which shows the duplicate name is refused; the positive button closes the dialog
            // before the new name is typed.
            assertFalse(org.robolectric.Shadows.shadowOf(host.top()).clickMenuItem(R.id.ok_item));
            host.pump(1000, () -> Host.dialog() != null);
            assertTrue(host.top() instanceof AddSiteActivity);
            host.tapDialogButton(android.app.Dialog.BUTTON_POSITIVE);
            host.type(R.id.edit_site_name, "Depot");
            host.tapMenu(R.id.ok_item);
            host.waitFor(ServerTypeListActivity.class, 3000);
            // Row 2 of the server types is the one that leads to ServerWebActivity after next.
            PrefSteps.row(host, 2);
            host.tapMenu(R.id.next_item);
            host.waitFor(ServerWebActivity.class, 3000);
            host.type(R.id.server_address, "127.0.0.1");
            // An empty port keeps done on ServerWebActivity with a dialog; once it is confirmed,
            // the real port is typed and done moves on.
            host.type(R.id.editPort, "");
            host.tapMenu(R.id.done_item);
            assertTrue(host.top() instanceof ServerWebActivity);
            host.tapDialogButton(android.app.Dialog.BUTTON_POSITIVE);
            host.type(R.id.editPort, String.valueOf(server.port()));
            host.tapMenu(R.id.done_item);
            host.waitFor(ServerWebAlertListActivity.class, 5000);
            // Waits up to 5 s for the list fetched from the server to show ALERT-BACKUP before row
            // 2 is chosen and done is tapped.
            host.pump(5000, () -> host.texts().contains("ALERT-BACKUP"));
            PrefSteps.row(host, 2);
            host.tapMenu(R.id.done_item);
            host.waitFor(SiteListActivity.class, 10000);
            // After the Sites heading, each site shows as its name followed by a › cell; the exact
            // list also proves no second Plant was added.
            assertEquals(List.of("Sites", "Depot", "›", "Plant", "›"), host.texts());
            String devices = server.state().get("devices").toString();
            // The devices JSON must hold the web kind, an empty registrationId and the chosen
            // alert server; on failure the message shows the whole devices value.
            assertTrue(devices, devices.contains("\"kind\":\"web\",\"registrationId\":\"\",\"alertServer\":\"ALERT-BACKUP\""));
            PrefSteps.row(host, 0);
            host.waitFor(ServerListActivity.class, 3000);
            assertTrue(host.texts().toString(), host.texts().contains("ALERT-BACKUP (Internet)"));
            host.top().onBackPressed();
            host.waitFor(SiteListActivity.class, 3000);

            // rename from the row's context menu
            PrefSteps.rename(host, 0, "Warehouse");
            assertEquals(List.of("Sites", "Warehouse", "›", "Plant", "›"), host.texts());

            // delete in the edit mode
            host.tapMenu(R.id.edit_item);
            PrefSteps.row(host, 0);
            host.top().findViewById(R.id.delete_item).performClick();
            host.tapDialogButton(android.app.Dialog.BUTTON_POSITIVE);
            assertEquals(List.of("Sites", "Plant", "›"), host.texts());
        } finally {
            server.stop();
        }
    }
}
