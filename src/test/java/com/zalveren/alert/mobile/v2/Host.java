package com.zalveren.alert.mobile.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import androidx.test.platform.app.InstrumentationRegistry;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import com.ralvenex.myco.movement.MovementDetectionService;
import com.zalveren.alert.mobile.v2.services.AlertSecurityService;
import standin.alertserver.AlertServer;

/**
 * The device's part around the app under Robolectric: it grants what a user allows, starts the
 * activities and services that the app asks the system for, and hands activity results back.
 * It does nothing of the app's own work.
 */
public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> _stack = new ArrayList<>();
    private final List<Integer> _requestCodes = new ArrayList<>();
    private final List<Intent> _requestIntents = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    private final List<Class<? extends Service>> _bound = List.of(MovementDetectionService.class, AlertSecurityService.class);

    /** The runtime permissions of the manifest, as a user who taps "allow". */
    public Host grantPermissions() throws Exception {
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
        // the battery's sticky state, as the system keeps it
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100).putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
        // The services that the app binds with BIND_AUTO_CREATE: the system creates them on the first bind.
        for (Class<? extends Service> cls : _bound) {
            Service service = Robolectric.buildService(cls).create().get();
            services.add(service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
        }
        return this;
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent, -1);
        pump(2000, () -> false);
        return top();
    }

    public Activity top() {
        return _stack.isEmpty() ? null : _stack.get(_stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> cls, long ms) {
        pump(ms, () -> cls.isInstance(top()));
        if (!cls.isInstance(top())) throw new AssertionError("expected " + cls.getSimpleName() + " on top, have " + top());
        return (T) top();
    }

    /** Runs the main looper and the system's part until the condition holds or the time is up. */
    public void pump(long ms, BooleanSupplier until) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = step();
            if (until.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) return;
            if (!moved) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            }
        }
    }

    private boolean step() {
        boolean moved = false;
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = componentClass(service);
            // A bind is logged as a start too: a bound service that runs already is not made twice.
            if (cls != null && !_bound.contains(cls)) {
                services.add(Robolectric.buildService(cls, service).create().startCommand(0, services.size() + 1).get());
                moved = true;
            }
        }
        // Every start is logged twice (with and without its request code): the first log is read.
        ShadowActivity.IntentForResult next;
        Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        while ((next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null) {
            if (componentClass(next.intent) != null) { start(next.intent, next.requestCode); moved = true; }
        }
        // Finished activities hand their result to the one below, which comes back to the front.
        for (int i = _stack.size() - 1; i >= 0; i--) {
            Activity a = _stack.get(i).get();
            if (!a.isFinishing()) continue;
            ActivityController<? extends Activity> c = _stack.remove(i);
            int code = _requestCodes.remove(i);
            Intent request = _requestIntents.remove(i);
            if (i == _stack.size()) c.pause();
            c.stop().destroy();
            if (i > 0 && i == _stack.size()) {
                Activity below = _stack.get(i - 1).get();
                if (code >= 0) shadowOf(below).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                _stack.get(i - 1).resume();
            }
            moved = true;
        }
        return moved;
    }

    @SuppressWarnings("unchecked")
    private <T> Class<T> componentClass(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) return null;
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void start(Intent intent, int requestCode) {
        Class<? extends Activity> cls = componentClass(intent);
        boolean toFront = (intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0
                || (top() != null && top().getClass() == cls && launchMode(cls) == ActivityInfo.LAUNCH_SINGLE_TOP);
        for (int i = _stack.size() - 1; toFront && i >= 0; i--) {
            if (_stack.get(i).get().getClass() != cls || _stack.get(i).get().isFinishing()) continue;
            ActivityController<? extends Activity> c = _stack.get(i);
            if (i < _stack.size() - 1) {
                _stack.get(_stack.size() - 1).pause();
                _stack.add(_stack.remove(i));
                _requestCodes.add(_requestCodes.remove(i));
                _requestIntents.add(_requestIntents.remove(i));
                c.newIntent(intent).resume();
            } else {
                c.pause().newIntent(intent).resume();
            }
            return;
        }
        if (!_stack.isEmpty()) _stack.get(_stack.size() - 1).pause();
        _stack.add(Robolectric.buildActivity(cls, intent).setup());
        _requestCodes.add(requestCode);
        _requestIntents.add(intent);
    }

    private int launchMode(Class<?> cls) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    // ------------------------------------------------------------------ what a user does

    /** Taps an item of the top activity's options menu. */
    public void tapMenu(int id) {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(top());
        if (!shadow.clickMenuItem(id)) throw new AssertionError("no menu item " + id + " on " + top());
        pump(500, () -> false);
    }

    public void type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
    }

    public void tapDialogButton(int which) {
        dialog().findViewById(which == Dialog.BUTTON_POSITIVE ? android.R.id.button1
                : which == Dialog.BUTTON_NEGATIVE ? android.R.id.button2 : android.R.id.button3).performClick();
        pump(500, () -> false);
    }

    /**
     * The first run as a user walks it: device number, "create" in the no-site dialog, a site name,
     * the Wi-Fi server type, the stand-in server's address and port; ends on MainActivity.
     */
    public com.zalveren.alert.mobile.v2.activities.MainActivity firstRun(AlertServer server) throws Exception {
        grantPermissions();
        launch();
        waitFor(com.zalveren.alert.mobile.v2.activities.DeviceNumberActivity.class, 5000);
        type(R.id.edit_device_number, "0600000001");
        tapMenu(R.id.ok_item);
        pump(5000, () -> dialog() != null);
        tapDialogButton(Dialog.BUTTON_POSITIVE);
        waitFor(com.zalveren.alert.mobile.v2.activities.AddSiteActivity.class, 5000);
        type(R.id.edit_site_name, "Plant");
        tapMenu(R.id.ok_item);
        waitFor(com.zalveren.alert.mobile.v2.activities.ServerTypeListActivity.class, 5000);
        com.jalvero.atableview.view.ATableView types = findTable(top().getWindow().getDecorView());
        types.performItemClick(null, types.getInternalAdapter() == null ? 1 : 1, 1);
        tapMenu(R.id.next_item);
        waitFor(com.zalveren.alert.mobile.v2.activities.ServerWifiActivity.class, 5000);
        type(R.id.server_address, "127.0.0.1");
        type(R.id.editPort, String.valueOf(server.port()));
        tapMenu(R.id.done_item);
        return waitFor(com.zalveren.alert.mobile.v2.activities.MainActivity.class, 10000);
    }

    public static com.jalvero.atableview.view.ATableView findTable(View v) {
        if (v instanceof com.jalvero.atableview.view.ATableView) return (com.jalvero.atableview.view.ATableView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                com.jalvero.atableview.view.ATableView t = findTable(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ what the screen shows

    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The texts of the visible views, top activity first, then a showing dialog. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        if (top() != null) collect(top().getWindow().getDecorView(), out);
        if (dialog() != null) collect(dialog().getWindow().getDecorView(), out);
        return out;
    }

    public static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Saves a picture of the top activity (and a showing dialog over it) as PNG. */
    public File screenshot(String name) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog() != null) {
            View d = dialog().getWindow().getDecorView();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The phone's UDP port for Wi-Fi pushes: a free one, set as the user would in the settings. */
    public final int udpPort = freeUdpPort();

    private static int freeUdpPort() {
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket(0)) {
            return socket.getLocalPort();
        } catch (java.net.SocketException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in alarm server on this machine, on a free port, pushing to this phone's UDP port. */
    public AlertServer server() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.listening_wifi_port), String.valueOf(udpPort)).commit();
        AlertServer server = new AlertServer("stubs/alertserver-data.json", "127.0.0.1", udpPort);
        server.start(0);
        return server;
    }
}
