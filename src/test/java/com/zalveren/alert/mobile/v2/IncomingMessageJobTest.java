/*
 * Has the test AlertServer push a service message and then an event, and waits up to 5000 ms for
 * each one's dialog. Each push must leave exactly one MESSAGE row. The message dialog is closed
 * with its Ack button while the event's dialog is left open, and the server must then have
 * received two AckCalls, both with bAck true.
 */
package com.zalveren.alert.mobile.v2;

import static com.zalveren.alert.mobile.v2.IncomingAlertJobTest.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.alertserver.AlertServer;

/** Incoming service messages and events: their dialogs, MESSAGE rows and the automatic AckCall. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class IncomingMessageJobTest {

    @Test
    public void messageAndEventOpenTheirDialogsAndAreAcked() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            host.firstRun(server);
            // The admin endpoint takes URL-encoded query text, so each + becomes a space in "Shift
            // change at 6".
            admin(server, "message?text=Shift+change+at+6&sender=Supervisor");
            host.pump(5000, () -> shown("Shift change at 6") != null);
            assertNotNull(host.texts().toString(), shown("Shift change at 6"));
            assertEquals(1, rows(host, "SELECT * FROM MESSAGE WHERE MESSAGE='Shift change at 6'").size());
            shown("Shift change at 6").findViewById(R.id.btn_ack).performClick();
            // The message dialog must close before the event is raised, so that shown() cannot
            // match the old dialog.
            host.pump(2000, () -> shown("Shift change at 6") == null);

            admin(server, "event?text=Door+B12+opened");
            host.pump(5000, () -> shown("Door B12 opened") != null);
            assertNotNull(host.texts().toString(), shown("Door B12 opened"));
            assertEquals(1, rows(host, "SELECT * FROM MESSAGE WHERE MESSAGE='Door B12 opened'").size());
            // acks lists the bAck values in the order received, so "[true, true]" means one
            // positive AckCall for the message and one for the event.
            host.pump(5000, () -> acks(server).equals("[true, true]"));
            assertEquals("message and event acked (call_message_auto_ack)", "[true, true]", acks(server));
        } finally {
            server.stop();
        }
    }
}
