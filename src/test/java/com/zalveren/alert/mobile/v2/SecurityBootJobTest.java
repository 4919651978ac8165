/*
 * Turns on the start options for the immobility, vertical and watchdog timers, with both delays
 * set to 3. The app is then quit through its Quit dialog, and the test waits for its services to
 * be destroyed. After relaunching, it expects alarms of types 2, 3 and 4 on the server. The phone
 * is held flat so the first two timers can fire. Those two alarms must carry the GPS, Wi-Fi and
 * beacon position fed after the relaunch.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.app.Dialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zalveren.alert.mobile.v2.activities.MainActivity;

/** The timers chosen in the start settings start with the app (AppSecurityManager.startSecurityOnBoot). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SecurityBootJobTest {

    @Test
    public void theAppStartsTheTimersChosenInTheStartSettings() throws Exception {
        SecuritySteps phone = new SecuritySteps(R.string.start_immobility, true, R.string.time_before_send_alarm_immo, 3, R.string.start_vertical, true,
                R.string.time_before_send_alarm_vert, 3, R.string.start_watchdog, true, R.string.pref_secu_watch_use_default_param, true);
        try {
            phone.host.top().findViewById(R.id.btnQuit).performClick();
            phone.host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            // Pumps until the host has destroyed at least one service the app asked to stop,
            // before the app is launched again.
            phone.host.pump(10000, () -> PrefSteps.systemStopsServices(phone.host));
            phone.host.launch();
            phone.host.waitFor(MainActivity.class, 10000);
            phone.feedPosition();
            phone.feedBeacon();
            // One flat pose held for up to 15 seconds, ending early once both a type 2 and a type
            // 3 creation are on the server.
            phone.hold(15000, () -> phone.mobileAlarm("create", 2) != null && phone.mobileAlarm("create", 3) != null, new float[] {0, 0, 9.8f});
            SecuritySteps.assertPosition(phone.waitForMobileAlarm("create", 2));
            SecuritySteps.assertPosition(phone.waitForMobileAlarm("create", 3));
            phone.waitForMobileAlarm("create", 4);
        } finally {
            phone.server.stop();
        }
    }
}
