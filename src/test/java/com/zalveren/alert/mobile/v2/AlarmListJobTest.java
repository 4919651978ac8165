/*
 * Drives the alarm list through sort, a multi-row ack, search, mask, opening a detail and
 * disconnecting, checking each step against the screen texts and the server's state. The other
 * alarm job tests import its static helpers. loggedInList reaches a list that holds the server's
 * alarms. The other helpers tap rows, menu items, action-mode items and dialog list items, then
 * pump so the UI catches up.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvero.atableview.view.ATableView;
import com.zalveren.alert.mobile.v2.activities.LoginActivity;
import com.zalveren.alert.mobile.v2.activities.MainActivity;
import com.zalveren.alert.mobile.v2.fragments.AlarmDetailFragment;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.alertserver.AlertServer;

/** The alarm list, from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AlarmListJobTest {

    @Test
    public void ackMaskSortSearchDisconnectAndDetail() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            // Both preferences are stored before logging in. The list then asks for ack
            // confirmation and shows the ack user, which the "Ack by operator" check depends on.
            setPref(host, R.string.alarm_confirmation_button_ack_key, true);
            setPref(host, R.string.pref_alarm_display_ack_user_on_list, true);
            loggedInList(host, server);
            // sort by priority, descending: the server's priorities 3, 2, 1
            host.tapMenu(R.id.sort_item);
            chooseItem(2);
            assertTrue(host.texts().toString(), host.texts().toString().matches(".*Freezer.*Door.*Boiler.*"));
            // Edit: the Door and Boiler rows, Ack, confirmed; the acked inactive Door alarm leaves the list
            host.tapMenu(R.id.edit_item);
            // Row 0 is the header and row 1 is Freezer after the sort, so rows 2 and 3 select Door
            // and Boiler.
            tapRow(host, 2);
            tapRow(host, 3);
            tapActionItem(host, R.id.ack_item);
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            // The title count falls from 3 to 2 because the acked Door alarm leaves the list.
            host.pump(5000, () -> host.texts().toString().contains("Alarms (2)"));
            // Door is alarm 2 and goes to state 0; Boiler is alarm 1 and goes to state 1.
            assertEquals(0, alarm(server, 2).get("State").getAsInt());
            assertEquals(1, alarm(server, 1).get("State").getAsInt());
            assertTrue(host.texts().toString(), host.texts().toString().contains("pressure above 8 bar Ack by operator"));
            // Search, then mask the one row found; masked rows are hidden
            search(host, "Freezer");
            assertTrue(host.texts().toString(), host.texts().toString().contains("Alarms (1)"));
            host.tapMenu(R.id.edit_item);
            tapRow(host, 1);
            tapActionItem(host, R.id.mask_item);
            host.pump(5000, () -> host.texts().toString().contains("Alarms (0)"));
            assertTrue(alarm(server, 3).get("Masked").getAsBoolean());
            // A tap opens the detail
            search(host, "");
            // With the search cleared, Door is gone and Freezer is masked and hidden, so row 1 is
            // Boiler.
            tapRow(host, 1);
            assertTrue(((MainActivity) host.top()).getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AlarmDetailFragment));
            // Disconnect closes the session on the server
            host.tapMenu(R.id.disconnect_item);
            host.pump(5000, () -> server.state().getAsJsonArray("sessions").size() == 0);
            assertEquals(0, server.state().getAsJsonArray("sessions").size());
        } finally {
            server.stop();
        }
    }

    // ---------------------------------------------------------------- shared with the other alarm job tests

    /** First run, then Refresh → LoginActivity → operator/secret → back on the list with the server's alarms. */
    static void loggedInList(Host host, AlertServer server) throws Exception {
        host.firstRun(server);
        host.tapMenu(R.id.refresh_item);
        login(host, "secret");
        host.waitFor(MainActivity.class, 10000);
        // The wait ends once "Boiler room" is on screen, so callers start with the server's alarms
        // loaded.
        host.pump(5000, () -> host.texts().toString().contains("Boiler room"));
    }

    static void login(Host host, String password) {
        host.waitFor(LoginActivity.class, 5000);
        host.type(R.id.edit_login, "operator");
        host.type(R.id.edit_password, password);
        host.tapMenu(R.id.done_item);
        // The wait also ends when the login screen stays on top with a dialog showing, which lets
        // a caller check the dialog instead of timing out.
        host.pump(5000, () -> !(host.top() instanceof LoginActivity) || Host.dialog() != null);
    }

    static void setPref(Host host, int key, boolean value) {
        // commit writes synchronously, so the value is stored before the next step reads it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(host.app.getString(key), value).commit();
    }

    static void search(Host host, String text) {
        host.tapMenu(R.id.search_item);
        // The first EditText found in the search dialog gets the text; an empty string clears the
        // search.
        findView(Host.dialog().getWindow().getDecorView(), v -> v instanceof EditText, EditText.class).setText(text);
        host.tapDialogButton(Dialog.BUTTON_POSITIVE);
    }

    /**
     * Scans the server's alarms for a matching "Id". It gives null when none matches, and the
     * callers' .get calls then throw.
     */
    static JsonObject alarm(AlertServer server, int id) {
        for (JsonElement e : server.state().getAsJsonArray("alarms"))
            if (e.getAsJsonObject().get("Id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    /** Taps item `index` of the list of the showing dialog (single or multiple choice). */
    static void chooseItem(int index) {
        ListView list = ((androidx.appcompat.app.AlertDialog) Host.dialog()).getListView();
        // The index is passed as both position and id. getChildAt only covers rows laid out on
        // screen, so the index must be one of them.
        list.performItemClick(list.getChildAt(index), index, index);
        // chooseItem takes no host, so a new Host is made only to pump for 500 with a condition
        // that is never true.
        new Host().pump(500, () -> false);
    }

    /** Taps row `position` of the screen's table (position 0 is the header). */
    static void tapRow(Host host, int position) {
        ATableView table = Host.findTable(host.top().getWindow().getDecorView());
        // Position 0 is the header row, so alarm rows start at position 1.
        table.performItemClick(table.getChildAt(position), position, position);
        host.pump(500, () -> false);
    }

    /** Taps an item of the action mode's bar. */
    static void tapActionItem(Host host, int id) {
        // Action-mode buttons are views in the bar, not options-menu items, so the
        // ActionMenuItemView whose menu item id matches is searched for and clicked directly.
        findView(host.top().getWindow().getDecorView(), v -> v instanceof ActionMenuItemView
                && ((ActionMenuItemView) v).getItemData().getItemId() == id, View.class).performClick();
        host.pump(500, () -> false);
    }

    /**
     * A depth-first search that tests the view itself before its children and returns the first
     * match. It gives null when nothing matches. cls.cast throws ClassCastException if the
     * matching view is not of the requested class.
     */
    static <T extends View> T findView(View v, Predicate<View> test, Class<T> cls) {
        if (test.test(v)) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = findView(((ViewGroup) v).getChildAt(i), test, cls);
            if (found != null) return found;
        }
        return null;
    }
}
