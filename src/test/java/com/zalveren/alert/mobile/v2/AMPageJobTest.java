/*
 * Writes a page XML into AMControl.ApplicationPath, then starts the app against the test server,
 * opens supervision and logs in. It first checks that the label bound to tag 101 shows 8.4 and
 * that the animation is in the view tree. In edit mode it then types into the text box and
 * switches the toggle, and checks that Done sends a write to tag 102 and the StartPump command to
 * the server.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;

import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zalveren.alert.mobile.v2.controls.AMControl;
import standin.alertserver.AlertServer;

/** J8c: the site's XML page of controls, from the drawer against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AMPageJobTest {

    /**
     * Each source binds one tag: S1 binds 101 and S2 binds 102. The control Ids 11 to 14 are what
     * the test passes to findViewById to reach the controls. The toggle's state 1 holds the
     * StartPump action.
     */
    private static final String PAGE = "<Page Id=\"7\" Text=\"Plant\"><Sources>"
            + "<Source Id=\"S1\"><Tag Id=\"101\"/></Source><Source Id=\"S2\"><Tag Id=\"102\"/></Source></Sources>"
            + "<View Id=\"1\"><Label Id=\"11\" SourceId=\"S1\" Position=\"10,10\" Width=\"100\" Height=\"30\"/>"
            + "<TextBox Id=\"12\" SourceId=\"S2\" Position=\"10,50\" Width=\"100\" Height=\"30\"/>"
            + "<ToggleButton Id=\"13\" Position=\"10,90\" Width=\"60\" Height=\"30\"><State Id=\"0\" Text=\"Off\"/>"
            + "<State Id=\"1\" Text=\"On\"><Action><ExecuteCommand Name=\"StartPump\"/></Action></State></ToggleButton>"
            + "<Animation Id=\"14\" Position=\"120,10\" Width=\"20\" Height=\"20\" AutoStart=\"true\" Interval=\"0\"/>"
            + "</View></Page>";

    @Test
    public void xmlPageOfTheSiteShowsSetsAndRunsThroughTheServer() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            File dir = new File(AMControl.ApplicationPath);
            dir.mkdirs();
            // Any Plant.html left in the directory is removed, so only the XML form of the Plant
            // page is there when the app loads it.
            new File(dir, "Plant.html").delete();
            Files.write(new File(dir, "Plant.xml").toPath(), PAGE.getBytes());
            host.firstRun(server);
            host.top().findViewById(R.id.btnSupervision).performClick();
            HistoryJobTest.login(host);
            // The pump waits for the label text to read 8.4; the assertion after it is what fails
            // the test when that value never arrives.
            host.pump(5000, () -> "8.4".equals(((TextView) host.top().findViewById(11)).getText().toString()));
            assertEquals("8.4", ((TextView) host.top().findViewById(11)).getText().toString());
            // the autostart animation without a positive interval is shown like the other controls
            assertNotNull(host.top().findViewById(14));
            // edit mode: a new value in the text box, the toggle switched on, then Done
            host.tapMenu(R.id.edit_item);
            ((TextView) host.top().findViewById(12)).setText("75");
            // Clicking the toggle moves it from state 0 (Off) to state 1 (On), whose action is
            // StartPump.
            host.top().findViewById(13).performClick();
            host.top().findViewById(R.id.done_item).performClick();
            // The wait is on the command list. The tag write is checked right after, and is
            // expected to have reached the server by then as well.
            host.pump(5000, () -> server.state().get("commands").toString().contains("StartPump"));
            assertEquals("75", server.state().getAsJsonObject("tagValues").get("102").getAsString());
            assertTrue(server.state().get("commands").toString().contains("StartPump"));
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running
            // for the next test.
            server.stop();
        }
    }
}
