/*
 * Walks the Preferences page row by row and checks that rows 0 to 9 open the listed activities in
 * that order. On two of them it changes settings: on PrefAlarmActivity the single-view pref, and
 * on PrefStatusActivity the status set on exit, with "Absent" chosen. It then checks the effects:
 * the alarm page is an AlarmRecyclerViewFragment, and quitting drives the server's userStatusId to
 * 3. The statuses are loaded first through the status page and a login.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zalveren.alert.mobile.v2.activities.*;
import com.zalveren.alert.mobile.v2.fragments.AlarmRecyclerViewFragment;
import standin.alertserver.AlertServer;

/** The Preferences page opens every settings screen; what is set there is what the app does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsJobTest {

    @Test
    public void everyScreenOpensAndItsSettingsChangeWhatTheAppDoes() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            host.firstRun(server);
            // the operator's statuses, as the status page loads them
            PrefSteps.drawer(host, R.id.btnStatus);
            // Confirms the status page's dialog, logs in, and waits up to 5 s for a row with the
            // check mark before going to the Preferences page.
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            HistoryJobTest.login(host);
            host.pump(5000, () -> HistoryJobTest.rows(host).contains("\u2713"));

            PrefSteps.drawer(host, R.id.btnPreference);
            Class<?>[] screens = {PrefGeneralActivity.class, PrefStartActivity.class, SiteListActivity.class,
                    PrefNotificationActivity.class, PrefCallActivity.class, PrefMessageActivity.class, PrefAlarmActivity.class,
                    PrefStatusActivity.class, PrefSecurityActivity.class, PrefRestrictionsActivity.class};
            // The row index must match the array index: adding or reordering a screen changes
            // which activity each row should open, and moves the row 6 and row 7 steps below.
            for (int row = 0; row < screens.length; row++) {
                PrefSteps.row(host, row);
                assertEquals(screens[row], host.top().getClass());
                if (row == 6) PrefSteps.pref(host, R.string.pref_alarm_single_view);
                if (row == 7) {
                    PrefSteps.pref(host, R.string.pref_status_change_on_exit);
                    PrefSteps.pref(host, R.string.pref_status_on_exit);
                    PrefSteps.choose(host, "Absent");
                }
                // Each screen is left with back, and the loop waits for MainActivity so the next
                // row is tapped on the Preferences page again.
                host.top().onBackPressed();
                host.waitFor(MainActivity.class, 3000);
            }

            // alarms as cards
            PrefSteps.drawer(host, R.id.btnAlarm);
            assertTrue(PrefSteps.page(host) instanceof AlarmRecyclerViewFragment);
            // the status set on exit
            PrefSteps.drawer(host, R.id.btnQuit);
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            // After the quit dialog is confirmed, the system stopping the services is played out;
            // the pump then waits up to 5 s for the exit status to reach the server.
            PrefSteps.systemStopsServices(host);
            host.pump(5000, () -> server.state().get("userStatusId").getAsInt() == 3);
            assertEquals(3, server.state().get("userStatusId").getAsInt());
        } finally {
            server.stop();
        }
    }
}
