package com.zalveren.alert.mobile.v2;

import static com.zalveren.alert.mobile.v2.AlarmListJobTest.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.alertserver.AlertServer;

/**
 * The login against a server without OpenSessionEx: a proxy in front of the stand-in answers
 * it 404 and passes the rest on. (A class of its own: the app's singletons outlive a test in the JVM.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LoginMd5JobTest {

    @Test
    public void openSessionWhenTheServerHasNoOpenSessionEx() throws Exception {
        Host host = new Host();
        AlertServer server = host.server();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            int status = 404;
            byte[] body = new byte[0];
            if (!ex.getRequestURI().getPath().endsWith("/OpenSessionEx")) {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + ex.getRequestURI()).openConnection();
                c.setRequestMethod(ex.getRequestMethod());
                status = c.getResponseCode();
                if (status == 200) body = c.getInputStream().readAllBytes();
            }
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        proxy.start();
        try {
            // the app is pointed at the proxy: the stand-in without OpenSessionEx
            loggedInList(host, new AlertServer("stubs/alertserver-data.json", "127.0.0.1", host.udpPort) {
                @Override
                public int port() {
                    return proxy.getAddress().getPort();
                }
            });
            assertTrue(host.texts().toString(), host.texts().toString().contains("Alarms (3)"));
            assertEquals(1, server.state().getAsJsonArray("sessions").size());
        } finally {
            proxy.stop(0);
            server.stop();
        }
    }
}
