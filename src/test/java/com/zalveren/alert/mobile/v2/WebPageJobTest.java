/*
 * Runs the app's HTML supervision page end to end against a local alarm server. It writes
 * Plant.html into the application folder, deletes any Plant.xml there, starts the app, and opens
 * the web view from the supervision button. It then drives the page's JavaScript bridge three
 * times: set a tag, read a tag and run a command. Each call's result is detected through the
 * javascript: callback URL that the shadow WebView records as its last loaded URL. The server's
 * state dump is then checked to confirm that the change reached the server.
 */
package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.zalveren.alert.mobile.v2.controls.AMControl;
import com.zalveren.alert.mobile.v2.fragments.WebFragment;
import standin.alertserver.AlertServer;

/** J8b: the site's HTML supervision page and its JavaScript bridge, from the drawer against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class WebPageJobTest {

    @Test
    public void htmlPageOfTheSiteSetsGetsAndRunsThroughTheServer() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        try {
            File dir = new File(AMControl.ApplicationPath);
            dir.mkdirs();
            new File(dir, "Plant.xml").delete();
            Files.write(new File(dir, "Plant.html").toPath(), "<html><body>Plant</body></html>".getBytes());
            host.firstRun(server);
            host.top().findViewById(R.id.btnSupervision).performClick();
            // The web view only exists once the supervision screen is shown; without this wait,
            // findViewById below could give null and every shadowOf(web) call would fail.
            host.pump(3000, () -> host.top().findViewById(R.id.webview) != null);
            WebView web = host.top().findViewById(R.id.webview);
            // The URL itself is the assertion message, so a failure shows which page was actually
            // loaded.
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/Plant.html"));
            // the page's script calls the bridge; the first call needs a session
            WebFragment.AlertMobileJS js = (WebFragment.AlertMobileJS) shadowOf(web).getJavascriptInterface("AlertMobileJS");
            // The call is made before any login, and the wait for its javascript:onSet( callback
            // comes only after HistoryJobTest.login, so the set can only finish once a session is
            // opened.
            js.setTagValueList("[{\"Key\":103,\"Value\":\"0\"}]", "onSet");
            HistoryJobTest.login(host);
            host.pump(5000, () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:onSet("));
            // Reads tag 103 back from the server's tagValues object, keyed by tag id as a string,
            // so the check covers the server side and not just the callback.
            assertEquals("0", server.state().getAsJsonObject("tagValues").get("103").getAsString());
            js.getTagValueList("[101]", "onTags");
            host.pump(5000, () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:onTags("));
            // The value of tag 101 comes from the server's seeded data; the test only requires
            // that 8.4 appears somewhere in the callback URL.
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("8.4"));
            js.executeCommand("OpenGate", "onDone");
            host.pump(5000, () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:onDone("));
            // The server records each ExecuteCommand with its cmdName in the commands list, so
            // searching its JSON text for OpenGate proves that the command arrived.
            assertTrue(server.state().get("commands").toString().contains("OpenGate"));
        } finally {
            // Stopping in finally releases the server's port and threads even when an assertion
            // above fails.
            server.stop();
        }
    }
}
