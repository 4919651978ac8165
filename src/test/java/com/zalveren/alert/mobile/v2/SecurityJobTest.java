package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ToggleButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import com.zalveren.alert.mobile.v2.services.AlertSecurityService;
import standin.alertserver.AlertServer;

/** Lone-worker security (J10, J11, J17) from the drawer's Security page against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SecurityJobTest {
    private Host host;
    private AlertServer server;
    private AlertSecurityService service;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void voluntaryAlarmCarriesThePositionAndIsReset() throws Exception {
        open(R.string.pref_secu_vol_long_click, false);
        feedPosition();
        button(R.id.btn_alarm_volontary).performClick();
        JsonObject alarm = waitForMobileAlarm("create", 1);
        System.out.println("Alarm: " + alarm);
        assertPosition(alarm);
        run(3000, () -> button(R.id.btn_alarm_volontary).isSelected());
        button(R.id.btn_alarm_volontary).performLongClick();
        waitForMobileAlarm("reset", 1);
    }

    // ------------------------------------------------------------------ the device's part

    /** First run, the settings given as key/value pairs, the device's sensors, then the drawer's Security page. */
    private void open(Object... prefs) throws Exception {
        org.apache.logging.log4j.core.config.Configurator.setRootLevel(org.apache.logging.log4j.Level.DEBUG);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        org.altbeacon.beacon.logging.LogManager.setVerboseLoggingEnabled(true);
        host = new Host();
        server = host.server();
        host.firstRun(server);
        android.content.SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(host.app).edit();
        for (int i = 0; i < prefs.length; i += 2) {
            String key = host.app.getString((Integer) prefs[i]);
            if (prefs[i + 1] instanceof Boolean) edit.putBoolean(key, (Boolean) prefs[i + 1]);
            else if (prefs[i + 1] instanceof Integer) edit.putInt(key, (Integer) prefs[i + 1]);
            else edit.putString(key, (String) prefs[i + 1]);
        }
        edit.commit();
        for (Object s : host.services) if (service == null && s instanceof AlertSecurityService) service = (AlertSecurityService) s;
        SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        host.top().findViewById(R.id.btnSecurity).performClick();
        host.pump(3000, () -> host.top().findViewById(R.id.btn_alarm_volontary) != null);
        System.out.println("Screen: " + host.texts());
    }

    /** What the phone's GPS, Wi-Fi scan and connection would report at the plant. */
    private void feedPosition() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.7640);
        fix.setLongitude(4.8357);
        fix.setAltitude(173);
        fix.setAccuracy(4);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        WifiManager wifi = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Plant-AP");
        shadowOf(info).setBSSID("aa:bb:cc:00:00:01");
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
        System.out.println("SSID " + wifi.getConnectionInfo().getSSID() + " " + wifi.isWifiEnabled());
        shadowOf(wifi).setScanResults(List.of(ap("Guest", "aa:bb:cc:00:00:09", -40), ap("Plant-AP", "aa:bb:cc:00:00:01", -55)));
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.pump(200, () -> false);
    }

    private static ScanResult ap(String ssid, String bssid, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.level = level;
        return r;
    }

    /** The accelerometer and compass reading gravity along (x, y, z), as the phone lies. */
    private void sense(float x, float y, float z) {
        SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        for (Sensor s : List.of(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))) {
            float[] v = s.getType() == Sensor.TYPE_ACCELEROMETER ? new float[] {x, y, z} : new float[] {0, 22, -40};
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, v).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
    }

    /** Pumps like the host, with the device's clock following real time (the app's countdowns read it). */
    private void run(long ms, BooleanSupplier until) {
        long end = System.currentTimeMillis() + ms, last = System.currentTimeMillis();
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            host.pump(50, until);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    private ToggleButton button(int id) {
        return host.top().findViewById(id);
    }

    private JsonObject mobileAlarm(String op, int type) {
        JsonArray all = server.state().getAsJsonArray("mobileAlarms");
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject o = all.get(i).getAsJsonObject();
            if (o.get("op").getAsString().equals(op) && o.get("alarmType").getAsInt() == type) return o;
        }
        return null;
    }

    private JsonObject waitForMobileAlarm(String op, int type) {
        run(10000, () -> mobileAlarm(op, type) != null);
        JsonObject o = mobileAlarm(op, type);
        assertNotNull(op + " " + type + " not on the server: " + server.state().get("mobileAlarms") + " screen " + host.texts(), o);
        return o;
    }

    private static void assertPosition(JsonObject alarm) {
        JsonObject location = alarm.getAsJsonObject("location");
        assertEquals(45.7640, location.get("Latitude").getAsDouble(), 1e-6);
        assertEquals(4.8357, location.get("Longitude").getAsDouble(), 1e-6);
        assertTrue(location.toString(), location.getAsJsonArray("BeaconList").toString().contains("aa:bb:cc:00:00:01"));
    }
}
