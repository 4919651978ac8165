/*
 * Opens the Location info dialog from the Security page and checks its first tab shows a GPS
 * latitude of 45.764. The second tab must list the Wi-Fi network Plant-AP with its address, and
 * the third a Bluetooth beacon with its address and UUID.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import com.google.android.material.tabs.TabLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Location info: the GPS, Wi-Fi and Bluetooth tabs of the Security page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LocationInfoJobTest {

    @Test
    public void locationInfoShowsGpsWifiAndBeacons() throws Exception {
        SecuritySteps phone = new SecuritySteps();
        try {
            phone.page();
            phone.host.tapMenu(R.id.location_item);
            // Each tab's content may fill in later, so run waits up to 3000 ms for a known value
            // before the assertion reads the texts.
            phone.run(3000, () -> phone.host.texts().contains("45.764"));
            assertTrue(phone.host.texts().toString(), phone.host.texts().contains("45.764"));
            TabLayout tabs = Host.dialog().findViewById(R.id.tab_layout);
            // The tabs are selected by position: 1 is Wi-Fi and 2 is Bluetooth.
            tabs.getTabAt(1).select();
            phone.run(3000, () -> phone.host.texts().contains("Plant-AP"));
            assertTrue(phone.host.texts().toString(), phone.host.texts().contains("(AA:BB:CC:00:00:01)"));
            tabs.getTabAt(2).select();
            phone.run(3000, () -> phone.host.texts().contains("C0:FF:EE:00:00:07"));
            assertTrue(phone.host.texts().toString(), phone.host.texts().contains("a0a1a2a3-a4a5-a6a7-a8a9-aaabacadaeaf"));
        } finally {
            phone.server.stop();
        }
    }
}
