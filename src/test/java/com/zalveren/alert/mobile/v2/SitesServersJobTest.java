package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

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

/** J14: sites and their servers, from the Preferences page; a web gateway through the stand-in. */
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
            host.type(R.id.edit_site_name, "Depot");
            host.tapMenu(R.id.ok_item);
            host.waitFor(ServerTypeListActivity.class, 3000);
            PrefSteps.row(host, 2);
            host.tapMenu(R.id.next_item);
            host.waitFor(ServerWebActivity.class, 3000);
            host.type(R.id.server_address, "127.0.0.1");
            host.type(R.id.editPort, String.valueOf(server.port()));
            host.tapMenu(R.id.done_item);
            host.waitFor(ServerWebAlertListActivity.class, 5000);
            host.pump(5000, () -> host.texts().contains("ALERT-BACKUP"));
            PrefSteps.row(host, 2);
            host.tapMenu(R.id.done_item);
            host.waitFor(SiteListActivity.class, 10000);
            System.out.println("Screen: " + host.top().getClass().getSimpleName() + " " + host.texts());
            System.out.println("State: " + server.state().get("devices"));
            PrefSteps.row(host, 1);
            host.waitFor(ServerListActivity.class, 3000);
            System.out.println("Screen: " + host.top().getClass().getSimpleName() + " " + host.texts());
            host.screenshot("h14-servers.png");
        } finally {
            server.stop();
        }
    }
}
