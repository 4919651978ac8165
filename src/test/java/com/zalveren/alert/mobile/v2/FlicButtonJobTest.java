/*
 * Pairs a Flic button from the Security settings and checks that holding it raises a voluntary
 * alarm on the server. The button is put in range of the manager before the setting is turned on.
 * Row 8 of the settings list opens PrefSecurityActivity, and tapPreference turns on the Flic
 * option there. Pressing the button while time elapses then makes the server count one alarm.
 */
package com.zalveren.alert.mobile.v2;

import static com.zalveren.alert.mobile.v2.VoluntaryKeysJobTest.*;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zalveren.alert.mobile.v2.activities.PrefSecurityActivity;
import io.flic.flic2libandroid.Flic2Button;
import io.flic.flic2libandroid.Flic2Manager;
import standin.alertserver.AlertServer;

/** Voluntary alarm from a Flic button paired in the Security settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class FlicButtonJobTest {

    @Test
    public void flicButtonPairedInSecuritySettingsRaisesVoluntaryAlarm() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            host.firstRun(server);
            Flic2Button button = new Flic2Button("80:e4:da:70:00:01");
            // The manager is built on the main looper, which pump runs.
            Flic2Manager manager = Flic2Manager.initAndGetInstance(host.app, new Handler(Looper.getMainLooper()));
            manager.bringInRange(button);
            host.top().findViewById(R.id.btnPreference).performClick();
            // The settings table is filled only after the looper runs, so it is awaited before row
            // 8 is clicked.
            host.pump(3000, () -> Host.findTable(host.top().getWindow().getDecorView()) != null);
            Host.findTable(host.top().getWindow().getDecorView()).performItemClick(null, 8, 8);
            tapPreference(host.waitFor(PrefSecurityActivity.class, 5000), R.string.pref_secu_vol_use_flic_button);
            // The button shows in the manager's list once the setting has paired it.
            host.pump(2000, () -> manager.getButtons().contains(button));
            // The button is held down while time runs on, for up to 15 s, until the server counts
            // one alarm; only then is it released.
            button.press(true);
            elapse(host, 15000, () -> alarms(server, 1) == 1);
            button.press(false);
            assertEquals(1, alarms(server, 1));
        } finally {
            server.stop();
        }
    }

    /** A tap on a preference's row of a settings screen. */
    static void tapPreference(PreferenceActivity activity, int key) {
        Preference preference = activity.findPreference(activity.getString(key));
        ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
        ListView list = activity.getListView();
        // Finds the adapter row that holds this very preference, compared by identity, and clicks
        // it. The list position adds the header count, because performItemClick counts the headers
        // too. If no row matches, nothing happens.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == preference) list.performItemClick(null, i + list.getHeaderViewsCount(), adapter.getItemId(i));
    }
}
