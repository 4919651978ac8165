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

/** Messages from the drawer: the messages that the server pushed, one opened in the message dialog and marked read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MessagesJobTest {

    @Test
    public void pushedMessagesOpenAndRead() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(host.app.getString(R.string.restrictions_messages_key), true).commit();
        try {
            host.firstRun(server);
            for (String text : new String[]{"Shift change at 6", "Boiler room closed"}) {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + server.port() + "/admin/message?text=" + text.replace(" ", "+")).openConnection();
                System.out.println("push: " + new String(c.getInputStream().readAllBytes()));
                host.pump(2000, () -> false);
            }
            System.out.println("Screen: " + host.top() + " " + host.texts());
            Host.dialog().findViewById(R.id.btn_ack).performClick();
            host.pump(1000, () -> false);
            host.top().findViewById(R.id.btnMessage).performClick();
            host.pump(2000, () -> false);
            System.out.println("Screen: " + host.top() + " " + host.texts());
            ViewGroup list = host.top().findViewById(R.id.recycler_view);
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                Host.collect(list.getChildAt(i), texts);
                if (texts.contains("Shift change at 6")) list.getChildAt(i).performClick();
            }
            host.pump(1000, () -> false);
            System.out.println("Dialog: " + host.texts());
            host.screenshot("messages.png");
            Host.dialog().findViewById(R.id.btn_ack).performClick();
            host.pump(1000, () -> false);
            long site = ((MainActivity) host.top()).getSelectedSiteId();
            for (com.zalveren.alert.mobile.sdk.entities.ServiceMessage m : com.zalveren.alert.mobile.v2.managers.MessageManager.getInstance().getMessageListBySite(site, "DATE DESC", 10))
                System.out.println(m.getMessage() + " " + m.getState());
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
