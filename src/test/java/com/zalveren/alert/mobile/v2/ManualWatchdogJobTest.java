/*
 * Starts a manual watchdog from the Security page with a picked time of 0 minutes 15 seconds and
 * the message "Tank 3 inspection". Two preferences are set up front: the watchdog asks for an
 * alarm message, and a value of 14 for the time before its sound. The first createEx of type 4
 * sent to the server must carry that message and a position. When the app starts the watchdog
 * prompt, the test builds that activity from the recorded intent, presses its positive button, and
 * expects exactly a second createEx of type 4.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zalveren.alert.mobile.v2.activities.ManualWatchdogActivity;
import com.zalveren.alert.mobile.v2.widgets.TimePicker;

/** The manual watchdog: picked time and message, the prompt in the warning window, Send. */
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
            TimePicker picker = Host.dialog().findViewById(R.id.timePicker);
            picker.setCurrentMinute(0);
            picker.setCurrentSecond(15);
            // Confirms the picked time, then answers the next dialog with its negative button,
            // which leads to the dialog with the message field.
            phone.host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            phone.host.tapDialogButton(Dialog.BUTTON_NEGATIVE);
            ((TextView) Host.dialog().findViewById(R.id.message_text_field)).setText("Tank 3 inspection");
            phone.host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            JsonObject first = phone.waitForMobileAlarm("createEx", 4);
            assertEquals("Tank 3 inspection", first.get("alarmMsg").getAsString());
            SecuritySteps.assertPosition(first);
            // Robolectric only records started activities, so the prompt's intent is taken from
            // that record, waiting up to 8000 ms.
            Intent prompt = phone.started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(ManualWatchdogActivity.class.getName()), 8000);
            assertNotNull("no watchdog prompt", prompt);
            // Building the activity from the recorded intent stands in for the system's launch, so
            // that the prompt's dialog is shown.
            Robolectric.buildActivity(ManualWatchdogActivity.class, prompt).setup();
            phone.host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            phone.run(5000, () -> phone.count("createEx", 4) >= 2);
            // Exactly 2 makes sure the prompt's Send added one alarm and not more.
            assertEquals(2, phone.count("createEx", 4));
        } finally {
            phone.server.stop();
        }
    }
}
