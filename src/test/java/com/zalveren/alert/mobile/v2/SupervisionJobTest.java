/*
 * Opens Supervision from the drawer button, refreshes, logs in, then walks the tag-group tree from
 * Building A through Boiler room down to its tags, checking names and values. A long click on a
 * tag row opens a dialog whose first item leads to ChangeTagValueActivity. The value 9.1 must then
 * show in the table and in the server's tagValues under id 101. Disconnect must leave the server
 * with no sessions. Pages are read through tapRow and the rows, table, login and find helpers from
 * HistoryJobTest.
 */
package com.zalveren.alert.mobile.v2;

import static com.zalveren.alert.mobile.v2.HistoryJobTest.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import com.jalvero.atableview.view.ATableView;
import com.zalveren.alert.mobile.v2.activities.ChangeTagValueActivity;
import com.zalveren.alert.mobile.v2.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.alertserver.AlertServer;

/** Supervision from the drawer: the tag-group tree, the tags and their values, a tag's value changed, disconnect. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SupervisionJobTest {

    @Test
    public void browseTagsAndChangeAValue() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            host.firstRun(server);
            host.top().findViewById(R.id.btnSupervision).performClick();
            // The condition is never true, so the page gets a full second to settle before the
            // refresh item is tapped.
            host.pump(1000, () -> false);
            host.tapMenu(R.id.refresh_item);
            login(host);
            host.pump(5000, () -> rows(host).contains("Building B"));
            assertTrue(rows(host).contains("Building A"));
            // Each tapRow waits for a text of the next level, so the following tap finds its row
            // on a page that has already loaded.
            tapRow(host, "Building A", "Boiler room");
            tapRow(host, "Boiler room", "Boiler temperature");
            assertTrue(rows(host).toString(), rows(host).containsAll(List.of("Boiler pressure", "8.4", "71")));

            // long-press a tag, "Change value", enter the new value
            table(host).getChildAt(1).performLongClick();
            ListView items = (ListView) find(Host.dialog().getWindow().getDecorView(), ListView.class);
            items.performItemClick(items.getChildAt(0), 0, 0);
            host.waitFor(ChangeTagValueActivity.class, 3000);
            host.type(R.id.edit_tag_value, "9.1");
            host.tapMenu(R.id.ok_item);
            host.waitFor(MainActivity.class, 3000);
            host.pump(5000, () -> rows(host).contains("9.1"));
            assertTrue(rows(host).toString(), rows(host).contains("9.1"));
            // The server state confirms the new value reached the server, not only the table.
            assertEquals("9.1", server.state().getAsJsonObject("tagValues").get("101").getAsString());

            host.tapMenu(R.id.disconnect_item);
            // Waits up to 3 s for the server's sessions array to become empty.
            host.pump(3000, () -> server.state().getAsJsonArray("sessions").isEmpty());
            assertTrue(server.state().getAsJsonArray("sessions").isEmpty());
        } finally {
            server.stop();
        }
    }

    /** Taps the row showing text, then waits until the page shows next. */
    private static void tapRow(Host host, String text, String next) {
        ATableView table = table(host);
        // Every child is checked, and each one whose collected texts include the text is clicked,
        // so a text on two rows clicks both; with no match nothing is clicked and the wait below
        // lasts up to 5 s.
        for (int i = 0; i < table.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            Host.collect(table.getChildAt(i), texts);
            if (texts.contains(text)) table.performItemClick(table.getChildAt(i), i, i);
        }
        host.pump(5000, () -> rows(host).contains(next));
    }
}
