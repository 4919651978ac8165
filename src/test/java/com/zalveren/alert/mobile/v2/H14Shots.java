package com.zalveren.alert.mobile.v2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zalveren.alert.mobile.v2.activities.*;
import standin.alertserver.AlertServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = PlayServicesShadow.class)
public class H14Shots {
    @Test
    public void shots() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            MainActivity main = host.firstRun(server);
            ((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
            host.pump(1000, () -> false);
            host.screenshot("h14-drawer.png");
            ((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(android.view.Gravity.START, false);
            PrefSteps.drawer(host, R.id.btnPreference);
            PrefSteps.row(host, 2);
            PrefSteps.row(host, 0);
            host.screenshot("h14-serverlist.png");
            PrefSteps.row(host, 1);
            host.screenshot("h14-serverwifi.png");
            host.top().onBackPressed();
            host.pump(1000, () -> false);
            host.tapMenu(R.id.add_item);
            host.screenshot("h14-types.png");
            PrefSteps.row(host, 2);
            host.tapMenu(R.id.next_item);
            host.screenshot("h14-serverweb.png");
            host.type(R.id.server_address, "127.0.0.1");
            host.type(R.id.editPort, String.valueOf(server.port()));
            host.tapMenu(R.id.done_item);
            host.pump(5000, () -> host.texts().contains("ALERT-BACKUP"));
            PrefSteps.row(host, 1);
            host.screenshot("h14-alertlist.png");
            System.out.println("Screen: " + host.top().getClass().getSimpleName() + " " + host.texts());
        } finally {
            server.stop();
        }
    }
}
