/*
 * Drives the operator status flow against a local AlertServer. The drawer's status button raises a
 * prompt, and accepting it leads to login. The table then lists the statuses with a tick row after
 * the current one. In edit mode, tapping list position 2 and then Done must set the server's
 * userStatusId to 2 and move the tick below Busy. The server is stopped in finally, so a failing
 * step still frees its port.
 */
package com.zalveren.alert.mobile.v2;

import static com.zalveren.alert.mobile.v2.HistoryJobTest.*;
import static org.junit.Assert.*;

import android.app.Dialog;

import com.jalvero.atableview.view.ATableView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.alertserver.AlertServer;

/** Operator status from the drawer: sync prompt, the statuses and the current one from the server, another one chosen and set. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class OperatorStatusJobTest {

    @Test
    public void chooseAndSetStatus() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            host.firstRun(server);
            host.top().findViewById(R.id.btnStatus).performClick();
            // Waits up to a second for the prompt, so the positive-button tap below finds a dialog
            // to act on.
            host.pump(1000, () -> Host.dialog() != null);
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            login(host);
            host.pump(5000, () -> rows(host).contains("\u2713"));
            // the current status (Available) is ticked
            assertEquals(List.of("Status", "Available", "\u2713", "Busy", "Absent"), rows(host));

            host.tapMenu(R.id.edit_item);
            ATableView table = table(host);
            table.performItemClick(table.getChildAt(2), 2, 2);
            host.top().findViewById(R.id.done_item).performClick();
            // Polls the server record rather than the screen; the last assertion then checks that
            // the table was redrawn with the tick after Busy.
            host.pump(3000, () -> server.state().get("userStatusId").getAsInt() == 2);
            assertEquals(2, server.state().get("userStatusId").getAsInt());
            assertEquals(List.of("Status", "Available", "Busy", "\u2713", "Absent"), rows(host));
        } finally {
            server.stop();
        }
    }
}
