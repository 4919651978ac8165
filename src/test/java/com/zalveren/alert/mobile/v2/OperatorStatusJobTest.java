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

/** Operator status from the drawer: the statuses and the current one from the server, then a new one chosen and set. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class OperatorStatusJobTest {

    @Test
    public void chooseAndSetStatus() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            host.firstRun(server);
            host.top().findViewById(R.id.btnStatus).performClick();
            host.pump(1000, () -> Host.dialog() != null);
            System.out.println("Dialog: " + host.texts());
            host.tapDialogButton(Dialog.BUTTON_POSITIVE);
            host.pump(5000, () -> host.top() instanceof LoginActivity);
            if (host.top() instanceof LoginActivity) {
                host.type(R.id.edit_login, "operator");
                host.type(R.id.edit_password, "secret");
                host.tapMenu(R.id.done_item);
                host.waitFor(MainActivity.class, 10000);
            }
            host.pump(5000, () -> rows(host).size() >= 4);
            System.out.println("Rows: " + rows(host));
            host.tapMenu(R.id.edit_item);
            ATableView table = table(host);
            table.performItemClick(table.getChildAt(2), 2, 2);
            host.pump(500, () -> false);
            System.out.println("Rows: " + rows(host));
            host.screenshot("status-edit.png");
            View done = host.top().findViewById(R.id.done_item);
            System.out.println("done: " + done);
            done.performClick();
            host.pump(3000, () -> false);
            System.out.println("Rows: " + rows(host) + " " + server.state().get("userStatusId"));
            host.screenshot("status.png");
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
