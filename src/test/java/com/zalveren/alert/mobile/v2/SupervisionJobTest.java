package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.view.View;

import com.jalvero.atableview.view.ATableView;
import com.zalveren.alert.mobile.v2.activities.LoginActivity;
import com.zalveren.alert.mobile.v2.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.alertserver.AlertServer;

/** Supervision from the drawer: tag groups, tags, their values, and changing a tag's value. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SupervisionJobTest {

    @Test
    public void browseTagsAndChangeAValue() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            host.firstRun(server);
            host.top().findViewById(R.id.btnSupervision).performClick();
            host.pump(1000, () -> false);
            host.tapMenu(R.id.refresh_item);
            host.pump(5000, () -> host.top() instanceof LoginActivity);
            System.out.println("Screen: " + host.top().getClass().getSimpleName() + " " + host.texts());
            if (host.top() instanceof LoginActivity) {
                host.type(R.id.edit_login, "operator");
                host.type(R.id.edit_password, "secret");
                host.tapMenu(R.id.done_item);
                host.waitFor(MainActivity.class, 10000);
            }
            host.pump(5000, () -> host.texts().contains("Building A"));
            System.out.println("Screen: " + host.top().getClass().getSimpleName() + " " + host.texts());
            tapRow(host, "Building A");
            System.out.println("Screen: " + host.top().getClass().getSimpleName() + " " + host.texts());
            tapRow(host, "Boiler room");
            host.pump(3000, () -> host.texts().contains("Boiler pressure"));
            System.out.println("Screen: " + host.top().getClass().getSimpleName() + " " + host.texts());
            host.tapMenu(R.id.refresh_item);
            host.pump(3000, () -> false);
            System.out.println("Screen: " + host.top().getClass().getSimpleName() + " " + host.texts());
            ATableView tags = table(host);
            tags.getChildAt(1).performLongClick();
            host.pump(1000, () -> false);
            System.out.println("Dialog: " + host.texts() + " " + Host.dialog());
            android.widget.ListView items = (android.widget.ListView) find(Host.dialog().getWindow().getDecorView(), android.widget.ListView.class);
            items.performItemClick(items.getChildAt(0), 0, 0);
            host.pump(3000, () -> host.top() instanceof com.zalveren.alert.mobile.v2.activities.ChangeTagValueActivity);
            System.out.println("Screen: " + host.top().getClass().getSimpleName() + " " + host.texts());
            host.screenshot("change.png");
            host.type(R.id.edit_tag_value, "9.1");
            host.tapMenu(R.id.ok_item);
            host.waitFor(MainActivity.class, 5000);
            host.pump(5000, () -> host.texts().contains("9.1"));
            System.out.println("Screen: " + host.top().getClass().getSimpleName() + " " + host.texts());
            System.out.println(server.state().get("tagValues"));
            host.screenshot("supervision.png");
        } finally {
            server.stop();
        }
    }

    private static void tapRow(Host host, String text) {
        ATableView table = table(host);
        for (int i = 0; i < table.getChildCount(); i++) {
            java.util.List<String> texts = new java.util.ArrayList<>();
            Host.collect(table.getChildAt(i), texts);
            if (texts.contains(text)) {
                table.performItemClick(table.getChildAt(i), table.getFirstVisiblePosition() + i, 0);
                host.pump(3000, () -> !texts.contains(text) || false);
                host.pump(2000, () -> false);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + host.texts());
    }

    private static View find(View v, Class<?> cls) {
        if (cls.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), cls);
                if (f != null) return f;
            }
        return null;
    }

    private static ATableView table(Host host) {
        View page = ((MainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        return Host.findTable(page);
    }
}
