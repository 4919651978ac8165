/*
 * Sets the immobility delays to 5 and 2, then cycles the phone through three poses. That movement
 * must produce neither a type 2 alarm nor any tone. The phone is then held flat until the alarm
 * arrives with its position, and a pre-alarm tone must have played by then. A long click on the
 * same button must then send a reset of type 2.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToneGenerator;

/** The immobility alarm: no alarm while the phone moves, an alarm with the position once it lies still, reset. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SecurityImmobilityJobTest {

    @Test
    public void immobilityAlarmOnlyOnceThePhoneStaysStill() throws Exception {
        SecuritySteps phone = new SecuritySteps(R.string.time_before_send_alarm_immo, 5, R.string.pref_secu_immo_time_before_sound, 2);
        try {
            phone.page();
            phone.button(R.id.btn_alarm_immobility).performClick();
            // Each pose lasts 700 ms, so over eight seconds the phone keeps changing pose and
            // never lies still for long.
            phone.hold(8000, () -> phone.mobileAlarm("create", 2) != null, new float[] {0, 0, 9.8f}, new float[] {3, 3, 9.8f}, new float[] {6, 6, 9.8f});
            assertNull("alarm while moving", phone.mobileAlarm("create", 2));
            assertTrue("pre-alarm beep while moving", ShadowToneGenerator.getPlayedTones().isEmpty());
            phone.hold(10000, () -> phone.mobileAlarm("create", 2) != null, new float[] {0, 0, 9.8f});
            SecuritySteps.assertPosition(phone.waitForMobileAlarm("create", 2));
            assertFalse("no pre-alarm beep", ShadowToneGenerator.getPlayedTones().isEmpty());
            // The phone's own alarm brings the alarm list to the front, so the Security page is
            // reopened before the button is looked up again.
            phone.afterAlarm();
            phone.button(R.id.btn_alarm_immobility).performLongClick();
            phone.waitForMobileAlarm("reset", 2);
        } finally {
            phone.server.stop();
        }
    }
}
