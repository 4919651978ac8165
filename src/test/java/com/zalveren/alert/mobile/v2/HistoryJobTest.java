package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalvero.atableview.view.ATableView;
import com.zalveren.alert.mobile.v2.activities.LoginActivity;
import com.zalveren.alert.mobile.v2.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.alertserver.AlertServer;

/** History from the drawer: the day's alarms from the server, filtered by priority band, and one alarm's detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HistoryJobTest {

    @Test
    public void dayFilterAndDetail() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(host.app.getString(R.string.restrictions_history_key), true).commit();
        try {
            host.firstRun(server);
            host.top().findViewById(R.id.btnHistory).performClick();
            host.pump(1000, () -> false);
            host.tapMenu(R.id.refresh_item);
            host.pump(5000, () -> host.top() instanceof LoginActivity);
            if (host.top() instanceof LoginActivity) {
                host.type(R.id.edit_login, "operator");
                host.type(R.id.edit_password, "secret");
                host.tapMenu(R.id.done_item);
                host.waitFor(MainActivity.class, 10000);
            }
            host.pump(5000, () -> rows(host).size() >= 4);
            System.out.println("Rows: " + rows(host));
            host.screenshot("history.png");
            host.tapMenu(R.id.filter_item);
            ListView bands = (ListView) find(Host.dialog().getWindow().getDecorView(), ListView.class);
            System.out.println("Dialog: " + host.texts());
            bands.performItemClick(bands.getChildAt(0), 0, 0);
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            System.out.println("Rows: " + rows(host));
            ATableView table = table(host);
            table.performItemClick(table.getChildAt(1), 1, 1);
            host.pump(2000, () -> false);
            System.out.println("Detail: " + rows(host));
            host.screenshot("history-detail.png");
        } finally {
            server.stop();
        }
    }

    private static List<String> rows(Host host) {
        List<String> texts = new ArrayList<>();
        Host.collect(table(host), texts);
        return texts;
    }

    private static View find(View v, Class<?> cls) {
        if (cls.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) return f;
        }
        return null;
    }

    private static ATableView table(Host host) {
        return Host.findTable(((MainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView());
    }
}
