package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The voluntary alarm (J10) from the Security page: tap, position, reset. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SecurityVoluntaryJobTest {

    @Test
    public void voluntaryAlarmCarriesThePositionAndIsReset() throws Exception {
        SecuritySteps phone = new SecuritySteps(R.string.pref_secu_vol_long_click, false);
        try {
            phone.page();
            phone.button(R.id.btn_alarm_volontary).performClick();
            SecuritySteps.assertPosition(phone.waitForMobileAlarm("create", 1));
            phone.afterAlarm();
            phone.run(3000, () -> phone.button(R.id.btn_alarm_volontary).isSelected());
            phone.button(R.id.btn_alarm_volontary).performLongClick();
            phone.waitForMobileAlarm("reset", 1);
        } finally {
            phone.server.stop();
        }
    }
}
