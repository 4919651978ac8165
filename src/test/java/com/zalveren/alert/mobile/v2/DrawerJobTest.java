/*
 * Checks the drawer after a first run. The alarm list is the first page, and with the default
 * restrictions the message and history buttons are hidden. About shows the version, and the start
 * screen is set to supervisors in the Start settings. Quit is confirmed, which stops the service
 * and leaves no activity. A new launch must then open on the supervision page, so the chosen start
 * page outlives the quit.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zalveren.alert.mobile.v2.activities.MainActivity;
import com.zalveren.alert.mobile.v2.activities.PrefStartActivity;
import com.zalveren.alert.mobile.v2.fragments.AboutFragment;
import com.zalveren.alert.mobile.v2.fragments.AlarmListFragment;
import com.zalveren.alert.mobile.v2.fragments.SupervisionFragment;
import com.zalveren.alert.mobile.v2.services.AlertMobileService;
import standin.alertserver.AlertServer;

/** The drawer's pages, the start page chosen in the Start settings, About, Quit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class DrawerJobTest {

    @Test
    public void drawerOffersAllowedPagesAboutQuitAndTheChosenStartPage() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            MainActivity main = host.firstRun(server);
            // With no start screen chosen, the first run ends on the alarm list.
            assertTrue(PrefSteps.page(host) instanceof AlarmListFragment);
            // the default restrictions leave out messages and history
            assertEquals(View.GONE, main.findViewById(R.id.btnMessage).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.btnHistory).getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.btnSupervision).getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.btnQuit).getVisibility());

            PrefSteps.drawer(host, R.id.btnAbout);
            assertTrue(PrefSteps.page(host) instanceof AboutFragment);
            // The texts are printed as the message if no "Version " line is shown.
            assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("Version ")));

            PrefSteps.drawer(host, R.id.btnPreference);
            // Row 1 of the settings list opens PrefStartActivity, which is awaited just below.
            PrefSteps.row(host, 1);
            host.waitFor(PrefStartActivity.class, 3000);
            PrefSteps.pref(host, R.string.start_screen);
            PrefSteps.choose(host, host.app.getString(R.string.tab_supervisors));
            // Back closes the start settings, and Host then brings MainActivity to the front
            // again.
            host.top().onBackPressed();
            host.waitFor(MainActivity.class, 3000);

            PrefSteps.drawer(host, R.id.btnQuit);
            // The positive button confirms the quit dialog.
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            PrefSteps.systemStopsServices(host);
            assertFalse(AlertMobileService.isRunning());
            // After the quit, the host's activity stack is empty.
            assertNull(host.top());

            host.launch();
            host.waitFor(MainActivity.class, 10000);
            // The looper runs for 2 s, so the start page can be placed before it is checked.
            host.pump(2000, () -> false);
            assertTrue(String.valueOf(PrefSteps.page(host)), PrefSteps.page(host) instanceof SupervisionFragment);
        } finally {
            server.stop();
        }
    }
}
