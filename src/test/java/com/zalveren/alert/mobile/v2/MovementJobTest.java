/*
 * Replaces the device's movement extension with an in-test IMovement binder and binds the app to a
 * real MovementDetectionService created in the test. Both bindings are registered before the Host
 * starts the app, so the app's binds find them. The test turns on immobility and verticality from
 * the Security page and checks that this enabled man-down and no-movement on the device. Events
 * reversed within 3000 ms must raise no alarm. Repeated events must then raise exactly one alarm
 * of each type 2 and 3 and put verticality in InAlarm.
 */
package com.zalveren.alert.mobile.v2;

import static com.zalveren.alert.mobile.v2.VoluntaryKeysJobTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import com.ralvenex.myco.movement.IManDownClient;
import com.ralvenex.myco.movement.IMovement;
import com.ralvenex.myco.movement.INoMovementClient;
import com.ralvenex.myco.movement.MovementDetectionService;
import com.zalveren.alert.mobile.v2.managers.AppSecurityManager;
import com.zalveren.alert.mobile.v2.managers.SiteManager;
import com.zalveren.alert.mobile.v2.timers.SecurityTimerState;
import standin.alertserver.AlertServer;

/** Device movement: the device's movement service reports man-down and no-movement to the security timers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MovementJobTest {

    /** The device's movement service (com.ralvenex.myco.extensions): the app turns detection on and off through it. */
    static final class DeviceMovementService extends IMovement.Stub {
        /**
         * The flags change only through the enable and disable calls, and the test reads them to
         * check what the app switched on.
         */
        boolean manDown, noMovement;
        /**
         * The triggered queries always answer false, so alarms come only from the client callbacks
         * the test makes.
         */
        public boolean isManDownTriggered() { return false; }
        public boolean isManDownEnabled() { return manDown; }
        public boolean enableManDown() { return manDown = true; }
        public boolean disableManDown() { manDown = false; return true; }
        /**
         * Both detection timeouts are fixed at 10.
         */
        public int getManDownDetectionTimeout() { return 10; }
        public boolean isNoMovementTriggered() { return false; }
        public boolean isNoMovementEnabled() { return noMovement; }
        public boolean enableNoMovement() { return noMovement = true; }
        public boolean disableNoMovement() { noMovement = false; return true; }
        public int getNoMovementDetectionTimeout() { return 10; }
    }

    @Test
    public void manDownAndNoMovementRaiseTheTimersAlarms() throws Exception {
        // The manufacturer is set before the Host is created, so the app already sees it at
        // start-up.
        ShadowBuild.setManufacturer("ASCOM");
        Host host = new Host();
        DeviceMovementService device = new DeviceMovementService();
        Intent movement = new Intent(IMovement.class.getName()).setClassName("com.ralvenex.myco.extensions", "com.ralvenex.myco.extensions.service.MovementService");
        // Robolectric then returns this binder when the app binds to the extension's
        // MovementService.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(movement, movement.getComponent(), device);
        // The system creates MovementDetectionService on the app's first bind (the Host's own comes after AlertSecurityService's).
        Intent local = new Intent(host.app, MovementDetectionService.class);
        Service detection = Robolectric.buildService(MovementDetectionService.class).create().get();
        // The app's bind to MovementDetectionService receives the binder of the instance created
        // here, so the test can reach the same service through deviceBinds.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(local, local.getComponent(), detection.onBind(local));
        AlertServer server = host.server();
        try {
            host.firstRun(server);
            // Both countdowns are set to 10 before the Security page is opened.
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt(host.app.getString(R.string.time_before_send_alarm_immo), 10)
                    .putInt(host.app.getString(R.string.time_before_send_alarm_vert), 10).commit();
            long site = SiteManager.getInstance().getSiteList().get(0).getId();
            host.top().findViewById(R.id.btnSecurity).performClick();
            host.pump(3000, () -> host.top().findViewById(R.id.btn_alarm_verticality) != null);
            host.top().findViewById(R.id.btn_alarm_immobility).performClick();
            host.top().findViewById(R.id.btn_alarm_verticality).performClick();
            // Both flags are true only if tapping the two buttons called enableManDown and
            // enableNoMovement.
            assertTrue(device.manDown && device.noMovement);
            IManDownClient manDown = IManDownClient.Stub.asInterface(deviceBinds(detection, IManDownClient.class.getName()));
            INoMovementClient noMovement = INoMovementClient.Stub.asInterface(deviceBinds(detection, INoMovementClient.class.getName()));
            // man-up and movement before the end restart the countdowns
            manDown.onManDown();
            noMovement.onNoMovement();
            // elapse with a false condition advances the full 3000, which is short of the
            // countdowns.
            elapse(host, 3000, () -> false);
            manDown.onManUp();
            noMovement.onMovement();
            elapse(host, 15000, () -> false);
            // After the man-up and movement calls, 15000 more passes with no alarm of type 2 or 3,
            // so the reversed events stopped the countdowns.
            assertEquals(0, alarms(server, 2) + alarms(server, 3));
            manDown.onManDown();
            noMovement.onNoMovement();
            // The wait ends once both alarms have arrived and verticality is InAlarm; the counts
            // of 1 below rule out repeated alarms.
            elapse(host, 30000, () -> alarms(server, 2) + alarms(server, 3) == 2
                    && AppSecurityManager.getInstance().getVerticalityState(site) == SecurityTimerState.InAlarm);
            assertEquals(1, alarms(server, 2));
            assertEquals(1, alarms(server, 3));
            assertEquals(SecurityTimerState.InAlarm, AppSecurityManager.getInstance().getVerticalityState(site));
        } finally {
            server.stop();
        }
    }

    /** The device's movement service binds to the app's MovementDetectionService with a client action; the system hands over its binder. */
    private static IBinder deviceBinds(Service detection, String action) {
        // Only the action differs between the two calls, and it selects whether the man-down or
        // the no-movement client binder is returned.
        return detection.onBind(new Intent(action).setComponent(new ComponentName(detection, MovementDetectionService.class)));
    }
}
