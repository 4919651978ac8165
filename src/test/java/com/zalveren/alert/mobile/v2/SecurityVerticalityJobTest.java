/*
 * Drives the verticality alarm end to end through SecuritySteps, which is built with a 5 s delay
 * before sending and automatic calling on. The phone is held upright for up to 8 s, then flat, and
 * the test checks that only the flat phase creates a type-3 mobile alarm carrying a position. It
 * also checks that an ACTION_CALL intent dials the configured number and that a long click resets
 * the alarm; the finally block stops the server whichever assertion fails.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The verticality alarm: no alarm while upright, an alarm with the position and the automatic call once the phone tilts past the angle, reset. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SecurityVerticalityJobTest {

    @Test
    public void verticalityAlarmWhenThePhoneTiltsPastTheAngleAndTheCallIsPlaced() throws Exception {
        SecuritySteps phone = new SecuritySteps(R.string.time_before_send_alarm_vert, 5, R.string.pref_secu_call_enable, true, R.string.pref_secu_call_number, "0611223344");
        try {
            phone.page();
            phone.button(R.id.btn_alarm_verticality).performClick();
            // Holds for up to 8 s with the vector {0, 9.8, 0} and stops early if a type-3 create
            // appears, so the assertNull below fails at once if upright readings raise the alarm.
            phone.hold(8000, () -> phone.mobileAlarm("create", 3) != null, new float[] {0, 9.8f, 0});
            assertNull("alarm while upright", phone.mobileAlarm("create", 3));
            phone.hold(10000, () -> phone.mobileAlarm("create", 3) != null, new float[] {0, 0, 9.8f});
            SecuritySteps.assertPosition(phone.waitForMobileAlarm("create", 3));
            // Waits up to 2 s for a started intent whose action is ACTION_CALL; a null result
            // becomes the string "null", so assertEquals reports the mismatch instead of throwing.
            Intent call = phone.started(i -> Intent.ACTION_CALL.equals(i.getAction()), 2000);
            assertEquals("tel:0611223344", String.valueOf(call == null ? null : call.getData()));
            phone.afterAlarm();
            phone.button(R.id.btn_alarm_verticality).performLongClick();
            phone.waitForMobileAlarm("reset", 3);
        } finally {
            phone.server.stop();
        }
    }
}
