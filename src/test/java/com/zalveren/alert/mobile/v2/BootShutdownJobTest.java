/*
 * Sends the system's boot and shutdown broadcasts and checks that the app follows them. With
 * start_on_boot set, the boot broadcast ends with AlertMobileService running. A shutdown at a 2 %
 * battery level leaves the service running, while one at 80 % stops it.
 */
package com.zalveren.alert.mobile.v2;

import static com.zalveren.alert.mobile.v2.VoluntaryKeysJobTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zalveren.alert.mobile.v2.services.AlertMobileService;

/** Boot start and shutdown, from the system's broadcasts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class BootShutdownJobTest {

    @Test
    public void bootStartsTheAppAndShutdownStopsIt() throws Exception {
        Host host = new Host().grantPermissions();
        // The preference is committed before the broadcast, so the receiver reads it at once.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(host.app.getString(R.string.start_on_boot), true).commit();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // the receiver opens the splash, which starts the service
        host.pump(10000, AlertMobileService::isRunning);
        assertTrue(AlertMobileService.isRunning());
        // at 2 % the service is left running; above, it is stopped
        battery(host, BatteryManager.BATTERY_STATUS_DISCHARGING, 2);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // A condition that never holds makes pump simply run the looper and the host for 500 ms.
        host.pump(500, () -> false);
        // No stopService is recorded for the shutdown at 2 %.
        assertNull(shadowOf(host.app).getNextStoppedService());
        battery(host, BatteryManager.BATTERY_STATUS_DISCHARGING, 80);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        host.pump(500, () -> false);
        assertEquals(AlertMobileService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop, so onDestroy is called by hand on the service
        // instances that Host created; after that, isRunning reports false.
        for (Service service : host.services) if (service instanceof AlertMobileService) service.onDestroy();
        assertFalse(AlertMobileService.isRunning());
    }
}
