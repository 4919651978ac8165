/*
 * Runs the watchdog with the default-parameter pref on, a timer of 3 and its restriction off,
 * checked against type-4 creates at the server. A click creates an alarm with a position, and the
 * app sends a second create by itself within 8 s. Stopping it opens RestrictionCodeActivity, and
 * only after the code is typed does the reset reach the server.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The watchdog with the default time: alarm with position at start, automatic resend, stop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SecurityWatchdogJobTest {

    @Test
    public void watchdogWithDefaultTimeResendsByItselfAndStopsBehindTheRestrictionCode() throws Exception {
        SecuritySteps phone = new SecuritySteps(R.string.pref_secu_watch_use_default_param, true, R.string.pref_secu_watch_timer, 3,
                R.string.restrictions_security_disable_watchdog_key, false, R.string.restriction_code, 1234);
        try {
            phone.page();
            phone.button(R.id.btn_watchdog).performClick();
            SecuritySteps.assertPosition(phone.waitForMobileAlarm("create", 4));
            // The wait ends as soon as two creates are counted; the exact assertEquals then shows
            // no third one went out by that moment.
            phone.run(8000, () -> phone.count("create", 4) >= 2);
            assertEquals(2, phone.count("create", 4));
            phone.afterAlarm();
            phone.run(3000, () -> phone.button(R.id.btn_watchdog).isEnabled());
            phone.button(R.id.btn_watchdog).performClick();
            // The click on the enabled button must bring up RestrictionCodeActivity within 5 s;
            // PrefSteps.code then types the code given to the constructor.
            phone.host.waitFor(com.zalveren.alert.mobile.v2.activities.RestrictionCodeActivity.class, 5000);
            PrefSteps.code(phone.host, "1234");
            phone.waitForMobileAlarm("reset", 4);
        } finally {
            phone.server.stop();
        }
    }
}
