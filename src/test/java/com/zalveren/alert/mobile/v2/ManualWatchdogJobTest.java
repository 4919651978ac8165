package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zalveren.alert.mobile.v2.activities.ManualWatchdogActivity;

/** The manual watchdog (J10, J17): picked time and message, the prompt in the warning window, Send. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ManualWatchdogJobTest {

    @Test
    public void manualWatchdogWithPickedTimeAndMessageIsSentAgainFromThePrompt() throws Exception {
        SecuritySteps phone = new SecuritySteps(R.string.pref_secu_watch_alarm_msg, true, R.string.pref_secu_watch_time_before_sound, 14);
        try {
            phone.page();
            phone.button(R.id.btn_watchdog).performClick();
            phone.host.pump(2000, () -> Host.dialog() != null);
            com.zalveren.alert.mobile.v2.widgets.TimePicker picker = Host.dialog().findViewById(R.id.timePicker);
            picker.setCurrentMinute(0);
            picker.setCurrentSecond(15);
            phone.host.tapDialogButton(android.app.Dialog.BUTTON_POSITIVE);
            phone.host.tapDialogButton(android.app.Dialog.BUTTON_NEGATIVE);
            ((android.widget.TextView) Host.dialog().findViewById(R.id.message_text_field)).setText("Tank 3 inspection");
            phone.host.tapDialogButton(android.app.Dialog.BUTTON_POSITIVE);
            JsonObject first = phone.waitForMobileAlarm("createEx", 4);
            assertEquals("Tank 3 inspection", first.get("alarmMsg").getAsString());
            SecuritySteps.assertPosition(first);
            Intent prompt = null;
            for (long end = System.currentTimeMillis() + 8000; prompt == null && System.currentTimeMillis() < end; phone.run(100, () -> false)) {
                Intent next = shadowOf(phone.host.app).getNextStartedActivity();
                if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(ManualWatchdogActivity.class.getName())) prompt = next;
            }
            assertNotNull("no watchdog prompt", prompt);
            org.robolectric.Robolectric.buildActivity(ManualWatchdogActivity.class, prompt).setup();
            Host.dialog().findViewById(android.R.id.button1).performClick();
            phone.run(5000, () -> phone.count("createEx", 4) >= 2);
            assertEquals(2, phone.count("createEx", 4));
        } finally {
            phone.server.stop();
        }
    }
}
