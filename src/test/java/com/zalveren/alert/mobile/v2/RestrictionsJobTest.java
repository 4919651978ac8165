/*
 * Walks the restriction code flow from the Preferences page, reached as row 9 of the drawer page's
 * table. Setting a code needs the same code entered twice. An eleven-digit or mismatching
 * confirmation shows an error dialog. The chosen restrictions hide the Alarm and Quit buttons and
 * the import/export menu item, while Supervision stays visible. A wrong code on re-entry sends the
 * user back to the main screen with an error. Re-entering with the right code and tapping the
 * switch again turns restrictions off, stores -1 as the code and shows the buttons again.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zalveren.alert.mobile.v2.activities.MainActivity;
import com.zalveren.alert.mobile.v2.activities.PrefRestrictionsActivity;
import com.zalveren.alert.mobile.v2.activities.RestrictionCodeActivity;
import com.zalveren.alert.mobile.v2.activities.RestrictionCodeConfirmActivity;
import standin.alertserver.AlertServer;

/** Restrictions behind a code, from the Preferences page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RestrictionsJobTest {

    @Test
    public void restrictionsNeedTheCodeTwiceRefuseAWrongOneAndHideWhatTheyTie() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            MainActivity main = host.firstRun(server);
            PrefSteps.drawer(host, R.id.btnPreference);
            PrefSteps.row(host, 9);
            host.waitFor(PrefRestrictionsActivity.class, 3000);
            PrefSteps.pref(host, R.string.restrictions_key);
            host.waitFor(RestrictionCodeActivity.class, 3000);
            PrefSteps.code(host, "1234");
            host.waitFor(RestrictionCodeConfirmActivity.class, 3000);
            // An eleven-digit confirmation is answered with the code error dialog, which must be
            // closed before the next code can be typed.
            PrefSteps.code(host, "12345678901");
            assertTrue(host.texts().contains(host.app.getString(R.string.restriction_code_error)));
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            // A confirmation that differs from the first code gets its own message, distinct from
            // the one for the eleven-digit entry.
            PrefSteps.code(host, "4321");
            assertTrue(host.texts().contains(host.app.getString(R.string.restriction_code_error_confirmation)));
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            // Only the matching confirmation leads back to the restrictions screen, where the
            // three taps below tie alarms, quitting and import/export.
            PrefSteps.code(host, "1234");
            host.waitFor(PrefRestrictionsActivity.class, 3000);
            PrefSteps.pref(host, R.string.restrictions_alarms_key);
            PrefSteps.pref(host, R.string.restrictions_quit_key);
            PrefSteps.pref(host, R.string.restrictions_import_export_key);
            host.top().onBackPressed();
            host.waitFor(MainActivity.class, 3000);
            // Gives pending main-thread work time to run before the button visibility and menu
            // state are read.
            host.pump(500, () -> false);
            assertEquals(View.GONE, main.findViewById(R.id.btnAlarm).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.btnQuit).getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.btnSupervision).getVisibility());
            assertFalse(((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.import_export_item).isVisible());

            // a wrong code is refused
            PrefSteps.row(host, 9);
            host.waitFor(RestrictionCodeActivity.class, 3000);
            PrefSteps.code(host, "1111");
            // After a wrong code the app returns to MainActivity, not the code screen, and the
            // error dialog is shown there.
            host.waitFor(MainActivity.class, 3000);
            assertTrue(host.texts().contains(host.app.getString(R.string.restriction_code_error)));
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);

            // switching off needs the code to get in, none to switch off, and resets the restrictions
            PrefSteps.row(host, 9);
            host.waitFor(RestrictionCodeActivity.class, 3000);
            PrefSteps.code(host, "1234");
            host.waitFor(PrefRestrictionsActivity.class, 3000);
            PrefSteps.pref(host, R.string.restrictions_key);
            // Switching off asks for no second code, so the top screen is still the restrictions
            // screen right after the tap.
            assertTrue(host.top() instanceof PrefRestrictionsActivity);
            host.top().onBackPressed();
            host.waitFor(MainActivity.class, 3000);
            // The default of 0 passed to getInt means this passes only if -1 was actually written
            // when restrictions were switched off.
            assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(host.app).getInt(host.app.getString(R.string.restriction_code), 0));
            assertEquals(View.VISIBLE, main.findViewById(R.id.btnAlarm).getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.btnQuit).getVisibility());
        } finally {
            server.stop();
        }
    }
}
