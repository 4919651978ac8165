/*
 * Sends the voluntary-alarm receiver the broadcasts that hardware keys produce and counts the
 * type-1 creates the server records. A key-down followed by a key-up 1 s later must send nothing,
 * and an SOS press while charging must show the charging toast and send nothing. Then each of five
 * presses must add exactly one create, with the app reset between presses: two media-button
 * key-ups, the SOS button, a voluntary key-down, an SOS key-down and the top button. Other tests
 * also use the static helpers elapse, battery and alarms.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import com.google.gson.JsonElement;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import com.zalveren.alert.mobile.v2.managers.AppSecurityManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.zalveren.alert.mobile.v2.receivers.SOSReceiver;
import com.zalveren.alert.mobile.v2.timers.SecurityTimerState;
import standin.alertserver.AlertServer;

/** Voluntary alarm from hardware SOS keys, as the device sends them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class VoluntaryKeysJobTest {

    @Test
    public void sosKeysRaiseVoluntaryAlarm() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            host.firstRun(server);
            // The id of the first site, used to read and reset the voluntary state for that site.
            long site = SiteManager.getInstance().getSiteList().get(0).getId();
            // a key-up within 2 s cancels
            host.app.sendBroadcast(new Intent(SOSReceiver.INTENT_ACTION_VOLUNTARY_KEY_DOWN));
            // One second of looper time falls inside the 2 s window, and the 6 s wait after the
            // key-up would let a create through if the cancel failed.
            elapse(host, 1000, () -> false);
            host.app.sendBroadcast(new Intent(SOSReceiver.INTENT_ACTION_VOLUNTARY_KEY_UP));
            elapse(host, 6000, () -> alarms(server, 1) > 0);
            assertEquals(0, alarms(server, 1));
            // while charging the gate blocks
            battery(host, BatteryManager.BATTERY_STATUS_CHARGING, 80);
            host.app.sendBroadcast(new Intent(SOSReceiver.INTENT_ACTION_SOS_BUTTON));
            String charging = host.app.getString(R.string.security_device_charging);
            elapse(host, 6000, () -> charging.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(charging, ShadowToast.getTextOfLatestToast());
            assertEquals(0, alarms(server, 1));
            battery(host, BatteryManager.BATTERY_STATUS_DISCHARGING, 80);
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
            // The media intent is aimed at SOSReceiver explicitly and carries a HEADSETHOOK
            // key-up; the first group sends it twice as a single press.
            Intent media = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(host.app, SOSReceiver.class)).putExtra(Intent.EXTRA_KEY_EVENT, up);
            Intent[][] presses = {{media, media}, {new Intent(SOSReceiver.INTENT_ACTION_SOS_BUTTON)},
                    {new Intent(SOSReceiver.INTENT_ACTION_VOLUNTARY_KEY_DOWN)}, {new Intent(SOSReceiver.INTENT_ACTION_SOS_KEY_DOWN)},
                    {new Intent(SOSReceiver.INTENT_ACTION_TOP_BUTTON_EVENT)}};
            for (int i = 0; i < presses.length; i++) {
                for (Intent press : presses[i]) host.app.sendBroadcast(press);
                // The count is never cleared between groups, so each group must raise it by one:
                // group 0 must reach 1, and group 4 must reach 5.
                int expected = i + 1;
                // the app's own end of the create too: until then a new press sends nothing
                elapse(host, 15000, () -> alarms(server, 1) == expected
                        && AppSecurityManager.getInstance().getVolontaryState(site) == SecurityTimerState.InAlarm);
                assertEquals("press " + i, expected, alarms(server, 1));
                // Resetting and waiting up to 5 s for Idle returns the voluntary state to its
                // start, so the next group's press can send again.
                AppSecurityManager.getInstance().resetVolontary(site);
                elapse(host, 5000, () -> AppSecurityManager.getInstance().getVolontaryState(site) == SecurityTimerState.Idle);
            }
        } finally {
            server.stop();
        }
    }

    // ------------------------------------------------------------------ the device's part

    /** Time passes on the device: the main looper's clock moves on while the host runs. */
    static void elapse(Host host, long ms, BooleanSupplier until) {
        // Advances in 100 ms ticks and checks until before each one; 6000 ms gives at most 60
        // ticks. Each tick moves the main looper's clock 100 ms, then pumps the host for 20 ms so
        // work on other threads can answer. A condition that stays false stops the loop only after
        // ms.
        for (long t = 0; t < ms && !until.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host.pump(20, () -> false);
        }
    }

    /** The battery's new state, broadcast by the system, which holds every permission a receiver asks of its senders. */
    static void battery(Host host, int status, int level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status);
        // The sticky broadcast keeps the state for code that reads ACTION_BATTERY_CHANGED later.
        // The loop then resends it once for each distinct permission asked by a registered
        // receiver whose filter matches that action, so those receivers get it as well. The set
        // sends a shared permission only once.
        host.app.sendStickyBroadcast(intent);
        Set<String> permissions = new HashSet<>();
        for (ShadowApplication.Wrapper w : shadowOf(host.app).getRegisteredReceivers())
            if (w.broadcastPermission != null && w.intentFilter.matchAction(intent.getAction())) permissions.add(w.broadcastPermission);
        for (String permission : permissions) host.app.sendBroadcast(intent, permission);
        // A 200 ms pump gives the receivers time to run before the caller goes on.
        host.pump(200, () -> false);
    }

    /** Alarms of one type (1 voluntary, 2 immobility, 3 verticality) that the phone created at the stand-in server. */
    static int alarms(AlertServer server, int type) {
        // Counts the entries in mobileAlarms whose op starts with create and whose alarmType
        // equals type, so reset entries are skipped and any op with a longer create prefix still
        // counts.
        int n = 0;
        for (JsonElement e : server.state().get("mobileAlarms").getAsJsonArray())
            if (e.getAsJsonObject().get("op").getAsString().startsWith("create") && e.getAsJsonObject().get("alarmType").getAsInt() == type) n++;
        return n;
    }
}
