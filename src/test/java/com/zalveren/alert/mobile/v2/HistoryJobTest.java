/*
 * Opens History from the drawer with the history restriction allowed, refreshes and logs in, then
 * checks the four alarms of the day fetched from the server. It picks yesterday, which holds none,
 * and today again. It turns off the first priority band, which leaves three, and sorts oldest
 * first. It searches "Door", which leaves one, and opens that alarm's detail. The first text of
 * the table is a header of the form "History (n)", so each step is checked by that count.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvero.atableview.view.ATableView;
import com.zalveren.alert.mobile.v2.activities.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.alertserver.AlertServer;

/** History from the drawer: the day's alarms from the server, filtered by priority band, a day picked, sorted, searched, one alarm's detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HistoryJobTest {
    private static final String P1 = "Boiler room: pressure above 8 bar", P2 = "Door B12 was left open", P4 = "Lift 1 stopped";

    @Test
    public void dayFilterSortSearchAndDetail() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        // the user allows the history page (restrictions)
        AlarmListJobTest.setPref(host, R.string.restrictions_history_key, true);
        try {
            host.firstRun(server);
            host.top().findViewById(R.id.btnHistory).performClick();
            host.pump(1000, () -> false);
            host.tapMenu(R.id.refresh_item);
            // Refresh asks for a session first, so the login comes after it.
            login(host);
            host.pump(5000, () -> rows(host).contains(P4));
            assertEquals("History (4)", rows(host).get(0));
            // In the default order, P1 comes before P4.
            assertTrue(rows(host).indexOf(P1) < rows(host).indexOf(P4));

            // date picker: the day before holds nothing, today again its four alarms
            Calendar day = Calendar.getInstance();
            // Yesterday, in the calendar of the machine running the test.
            day.add(Calendar.DAY_OF_MONTH, -1);
            pickDate(host, day);
            assertEquals("History (0)", rows(host).get(0));
            pickDate(host, Calendar.getInstance());
            assertEquals("History (4)", rows(host).get(0));

            // filter: the first band (priority 0-1) off
            host.tapMenu(R.id.filter_item);
            ListView bands = (ListView) find(Host.dialog().getWindow().getDecorView(), ListView.class);
            // Clicking row 0 of the band list unchecks the first band, priority 0-1, which removes
            // P1: 4 becomes 3.
            bands.performItemClick(bands.getChildAt(0), 0, 0);
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            assertEquals("History (3)", rows(host).get(0));
            assertFalse(rows(host).contains(P1));

            // sort: oldest first
            host.tapMenu(R.id.sort_item);
            ListView orders = (ListView) find(Host.dialog().getWindow().getDecorView(), ListView.class);
            // Row 1 of the sort dialog is oldest first, which puts P4 above P2.
            orders.performItemClick(orders.getChildAt(1), 1, 1);
            host.pump(500, () -> false);
            assertTrue(rows(host).indexOf(P4) < rows(host).indexOf(P2));

            // search
            host.tapMenu(R.id.search_item);
            ((EditText) find(Host.dialog().getWindow().getDecorView(), EditText.class)).setText("Door");
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            assertEquals("History (1)", rows(host).get(0));

            // detail of the row
            ATableView table = table(host);
            // Child 1 is the first alarm row below the header, here the only one left, P2.
            table.performItemClick(table.getChildAt(1), 1, 1);
            host.pump(2000, () -> rows(host).contains("Priority"));
            // The detail shows P2 with priority 2 and a Reset entry.
            assertTrue(rows(host).toString(), rows(host).containsAll(List.of("Priority", "2", P2, "Reset")));
        } finally {
            server.stop();
        }
    }

    /**
     * Calendar and DatePickerDialog both count months from 0, so the fields are passed straight
     * through before OK is tapped.
     */
    private static void pickDate(Host host, Calendar day) {
        host.tapMenu(R.id.date_item);
        ((DatePickerDialog) Host.dialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        host.tapDialogButton(Dialog.BUTTON_POSITIVE);
    }

    /**
     * Logs in with the password "secret", then waits up to 10 s until MainActivity is back on top.
     */
    static void login(Host host) {
        AlarmListJobTest.login(host, "secret");
        host.waitFor(MainActivity.class, 10000);
    }

    /** The texts of the table of the page on top. */
    static List<String> rows(Host host) {
        // Gathers the visible, non-empty texts of the table in view order, header first.
        List<String> texts = new ArrayList<>();
        Host.collect(table(host), texts);
        return texts;
    }

    static ATableView table(Host host) {
        // Looks for the ATableView inside the fragment in fragment_container; the top activity
        // must be a MainActivity, or the cast fails.
        return Host.findTable(((MainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView());
    }

    /**
     * A depth-first search that returns the first view of the class, checking the view itself
     * before its children, or null if there is none.
     */
    static View find(View v, Class<?> cls) {
        if (cls.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) return f;
        }
        return null;
    }
}
