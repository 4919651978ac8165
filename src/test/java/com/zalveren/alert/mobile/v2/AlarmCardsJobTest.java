/*
 * Turns on single-view alarm cards and ack confirmation, logs in to the list, then works on three
 * cards picked by their text. It acks one card through the confirmation dialog, ignores another
 * and erases a third, then applies the first filter choice. The ack and ignore are checked in the
 * server's alarm records, and the erase and the filter in the texts on screen.
 */
package com.zalveren.alert.mobile.v2;

import static com.zalveren.alert.mobile.v2.AlarmListJobTest.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.alertserver.AlertServer;

/** The alarm cards (pref_alarm_single_view on), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AlarmCardsJobTest {

    @Test
    public void ackIgnoreEraseFilter() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            // Both preferences are stored before loggedInList, so the first list is built as cards
            // and Ack asks for confirmation.
            setPref(host, R.string.pref_alarm_single_view, true);
            setPref(host, R.string.alarm_confirmation_button_ack_key, true);
            loggedInList(host, server);
            tapCardButton(host, "Boiler room", R.id.btn_ack);
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            host.pump(5000, () -> host.texts().toString().contains("pressure above 8 bar ack by operator"));
            // Alarm 1 is the "Boiler room" alarm; after the ack its state on the server is
            // expected to be 1.
            assertEquals(1, alarm(server, 1).get("State").getAsInt());
            assertTrue(host.texts().toString(), host.texts().toString().contains("pressure above 8 bar ack by operator"));
            // Ignore acks on the phone only; Erase forgets the alarm on the phone only
            tapCardButton(host, "Door B12", R.id.btn_ignore);
            assertEquals(2, alarm(server, 2).get("State").getAsInt());
            tapCardButton(host, "Freezer", R.id.btn_erase);
            assertFalse(host.texts().toString(), host.texts().toString().contains("Freezer"));
            // Filter "Hide acknowledged": only not yet acked alarms stay
            host.tapMenu(R.id.filter_item);
            chooseItem(0);
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            // The Boiler card was acked and the Door card ignored, so neither is expected to
            // survive the "Hide acknowledged" filter.
            assertFalse(host.texts().toString(), host.texts().toString().contains("Boiler") || host.texts().toString().contains("Door"));
        } finally {
            server.stop();
        }
    }

    /** Taps a button of the card whose text holds `text`. */
    private static void tapCardButton(Host host, String text, int button) {
        // The alarm_msg TextView holding the text is found first. The loop then climbs its parents
        // until one contains the button id, which is taken as the card. If no card text matches,
        // findView returns null and the loop throws a NullPointerException.
        View message = findView(host.top().getWindow().getDecorView(), v -> v.getId() == R.id.alarm_msg
                && ((TextView) v).getText().toString().contains(text), View.class);
        View card = message;
        while (card.findViewById(button) == null) card = (View) card.getParent();
        card.findViewById(button).performClick();
        // The condition is never true, so the pump runs for its whole 500 budget and lets the
        // click's work settle.
        host.pump(500, () -> false);
    }
}
