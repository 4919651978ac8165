/*
 * Checks the voluntary alarm button on the Security page. A long click while the battery reports
 * charging and a plain tap on battery must both send nothing. A long click on battery must then
 * create a type-1 alarm with a position, and once the button is selected another long click resets
 * it.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.os.BatteryManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The voluntary alarm from the Security page: tap, position, reset. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SecurityVoluntaryJobTest {

    @Test
    public void longPressSendsTheAlarmWithThePositionUnlessChargingAndLongPressResetsIt() throws Exception {
        SecuritySteps phone = new SecuritySteps();
        try {
            phone.page();
            // The battery state is broadcast before the click, so the long click below runs with
            // the device seen as charging.
            VoluntaryKeysJobTest.battery(phone.host, BatteryManager.BATTERY_STATUS_CHARGING, 80);
            phone.button(R.id.btn_alarm_volontary).performLongClick();
            VoluntaryKeysJobTest.battery(phone.host, BatteryManager.BATTERY_STATUS_DISCHARGING, 80);
            phone.button(R.id.btn_alarm_volontary).performClick();
            // The condition is never true, so this lasts the full 1.5 s and gives any wrongly sent
            // create time to reach the server before the count.
            phone.run(1500, () -> false);
            assertEquals("sent while charging or on a tap", 0, phone.count("create", 1));
            phone.button(R.id.btn_alarm_volontary).performLongClick();
            SecuritySteps.assertPosition(phone.waitForMobileAlarm("create", 1));
            phone.afterAlarm();
            // Waits up to 3 s for the button to show the selected state before the long click that
            // must produce the reset.
            phone.run(3000, () -> phone.button(R.id.btn_alarm_volontary).isSelected());
            phone.button(R.id.btn_alarm_volontary).performLongClick();
            phone.waitForMobileAlarm("reset", 1);
        } finally {
            phone.server.stop();
        }
    }
}
