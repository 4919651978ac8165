package com.zalveren.alert.mobile.v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalvero.atableview.view.ATableView;

/**
 * What a user does on the drawer, the Preferences page and the settings screens, on top of Host.
 */
final class PrefSteps {
    private PrefSteps() {
    }

    /** Taps a page button of the navigation drawer. */
    static void drawer(Host host, int buttonId) {
        host.top().findViewById(buttonId).performClick();
        host.pump(500, () -> false);
    }

    /** Types a code and taps OK, also where the screen refuses it (its handler then answers false). */
    static void code(Host host, String code) {
        host.type(R.id.editCode, code);
        shadowOf(host.top()).clickMenuItem(R.id.ok_item);
        host.pump(500, () -> false);
    }

    /** The system's part of stopService: it destroys the running service that was asked to stop. */
    static boolean systemStopsServices(Host host) {
        boolean stoppedAny = false;
        Intent stopped;
        while ((stopped = shadowOf(host.app).getNextStoppedService()) != null) {
            for (android.app.Service service : new java.util.ArrayList<>(host.services)) {
                if (service.getClass().getName().equals(stopped.getComponent().getClassName())) {
                    service.onDestroy();
                    host.services.remove(service);
                    stoppedAny = true;
                }
            }
        }
        return stoppedAny;
    }

    /**
     * The app restarting itself after an import: the import asks from its background thread to
     * stop the service, which the system destroys before the main thread moves on; then the
     * launcher activity leads to a new main screen.
     */
    static com.zalveren.alert.mobile.v2.activities.MainActivity restarted(Host host, Activity old) throws InterruptedException {
        for (int i = 0; i < 500 && !systemStopsServices(host); i++) Thread.sleep(20);
        host.pump(15000, () -> host.top() instanceof com.zalveren.alert.mobile.v2.activities.MainActivity && host.top() != old);
        host.pump(2000, () -> false);
        return host.waitFor(com.zalveren.alert.mobile.v2.activities.MainActivity.class, 0);
    }

    /** The page that the main screen shows. */
    static androidx.fragment.app.Fragment page(Host host) {
        return ((androidx.fragment.app.FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps a row (list position) of the table on the top screen. */
    static void row(Host host, int position) {
        ATableView table = Host.findTable(host.top().getWindow().getDecorView());
        table.performItemClick(table.getChildAt(position), position, position);
        host.pump(500, () -> false);
    }

    /** Renames the site or server of that row through the row's context menu. */
    static void rename(Host host, int position, String name) {
        ATableView table = Host.findTable(host.top().getWindow().getDecorView());
        table.showContextMenuForChild(table.getChildAt(position));
        choose(host, host.app.getString(R.string.rename));
        ((android.widget.EditText) findView(Host.dialog().getWindow().getDecorView(), android.widget.EditText.class)).setText(name);
        host.tapDialogButton(android.app.Dialog.BUTTON_POSITIVE);
    }

    /** Taps the preference of that key on the top settings screen. */
    static void pref(Host host, int keyId) {
        ListView list = ((PreferenceActivity) host.top()).getListView();
        ListAdapter adapter = list.getAdapter();
        String key = host.app.getString(keyId);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                host.pump(500, () -> false);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps the entry of that text in the list of the showing dialog. */
    static void choose(Host host, String text) {
        ListView list = (ListView) findView(Host.dialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
                host.pump(500, () -> false);
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /** The first view of that class in the tree. */
    static android.view.View findView(android.view.View v, Class<?> cls) {
        if (cls.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = findView(((android.view.ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The system's document picker: takes the app's last ACTION_CREATE_DOCUMENT / OPEN_DOCUMENT
     * request and answers it with the document the user picks (the caller then pumps).
     */
    static void pickDocument(Host host, String action, android.net.Uri document) {
        Intent request = started(host, action);
        if (request == null) throw new AssertionError("no " + action + " request");
        shadowOf(host.top()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
    }

    /** The next activity start with that action (earlier starts are passed over), or null. */
    static Intent started(Host host, String action) {
        Intent intent;
        while ((intent = shadowOf(host.top()).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }
}
