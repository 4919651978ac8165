/*
 * Has the server push two messages and closes the dialog that the last one opens. It then opens
 * the messages page from the drawer and checks that it lists both messages. The first message must
 * be Unread in MessageManager; tapping its row must show it in the message dialog, and closing
 * that dialog must turn it Read.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;
import com.zalveren.alert.mobile.sdk.entities.enums.MessageState;
import com.zalveren.alert.mobile.v2.activities.MainActivity;
import com.zalveren.alert.mobile.v2.managers.MessageManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.alertserver.AlertServer;

/** Messages from the drawer: the messages that the server pushed; a tap opens one in the message dialog, closing it marks it read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MessagesJobTest {

    @Test
    public void pushedMessagesOpenAndRead() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        // the user allows the messages page (restrictions)
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(host.app.getString(R.string.restrictions_messages_key), true).commit();
        try {
            host.firstRun(server);
            for (String text : new String[]{"Shift+change+at+6", "Boiler+room+closed"}) {
                // openStream sends the GET request; the body is not needed, so the stream is
                // closed at once.
                new URL("http://127.0.0.1:" + server.port() + "/admin/message?text=" + text).openStream().close();
                // A condition that is never true makes pump run the looper for the full 2000 ms,
                // which gives the push time to arrive.
                host.pump(2000, () -> false);
            }
            // the last one arrives in the message dialog: closed
            Host.dialog().findViewById(R.id.btn_ack).performClick();
            host.top().findViewById(R.id.btnMessage).performClick();
            host.pump(2000, () -> false);
            ViewGroup list = host.top().findViewById(R.id.recycler_view);
            assertEquals(2, list.getChildCount());
            long site = ((MainActivity) host.top()).getSelectedSiteId();
            assertEquals(MessageState.Unread, state(site, "Shift change at 6"));
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                Host.collect(list.getChildAt(i), texts);
                // texts.contains needs one view's whole text to equal the message, so a longer
                // text that merely contains it does not match.
                if (texts.contains("Shift change at 6")) list.getChildAt(i).performClick();
            }
            host.pump(1000, () -> false);
            List<String> dialog = new ArrayList<>();
            Host.collect(Host.dialog().getWindow().getDecorView(), dialog);
            assertTrue(dialog.toString(), dialog.contains("Shift change at 6"));
            Host.dialog().findViewById(R.id.btn_ack).performClick();
            host.pump(1000, () -> false);
            // The state is read again from MessageManager after the dialog closes, so the change
            // is checked where it is stored.
            assertEquals(MessageState.Read, state(site, "Shift change at 6"));
        } finally {
            server.stop();
        }
    }

    /**
     * Scans the site's 10 newest messages by DATE DESC and returns the first one whose text
     * matches exactly; it returns null when none matches, and that null then fails the assertion.
     */
    private static MessageState state(long site, String text) throws Exception {
        for (ServiceMessage m : MessageManager.getInstance().getMessageListBySite(site, "DATE DESC", 10))
            if (m.getMessage().equals(text)) return m.getState();
        return null;
    }
}
