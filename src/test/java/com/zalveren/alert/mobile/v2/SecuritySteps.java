package com.zalveren.alert.mobile.v2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ToggleButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.altbeacon.beacon.service.ScanJob;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import com.zalveren.alert.mobile.v2.services.AlertSecurityService;
import standin.alertserver.AlertServer;

/**
 * The lone worker's phone on top of Host, for the Security page's jobs: the first run against the
 * stand-in server, the settings as the user sets them, and what the device's sensors, GPS, Wi-Fi
 * and Bluetooth LE scanner report while it moves (fed through Robolectric's shadows of those
 * services), with the device's clock following real time.
 */
final class SecuritySteps {
    final Host host = new Host();
    final AlertServer server;
    AlertSecurityService service;

    /** First run, the settings given as key/value pairs as the user sets them, the device's sensors. */
    SecuritySteps(Object... prefs) throws Exception {
        server = host.server();
        host.firstRun(server);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(host.app).edit();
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
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Uri sound = Uri.parse("android.resource://" + host.app.getPackageName() + "/raw/security_alarm");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, sound), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Opens the drawer's Security page (again: an incoming alarm brings the alarm list to the front);
     * the first time, the phone is at the plant: GPS fix, Wi-Fi scan and connection, an iBeacon.
     */
    void page() {
        host.top().findViewById(R.id.btnSecurity).performClick();
        host.pump(3000, () -> host.top().findViewById(R.id.btn_alarm_volontary) != null);
        if (service.getGpsLocation() == null) {
            feedPosition();
            feedBeacon();
        }
    }

    /** The phone's own alarm comes back from the server as an incoming alarm, which shows the alarm list: back to the Security page. */
    void afterAlarm() {
        run(10000, () -> host.texts().toString().contains("Alarms ("));
        page();
    }

    /** What the phone's GPS, Wi-Fi scan and connection would report at the plant. */
    void feedPosition() {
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
        shadowOf(wifi).setScanResults(List.of(ap("Guest", "aa:bb:cc:00:00:09", -40), ap("Plant-AP", "aa:bb:cc:00:00:01", -55)));
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.pump(200, () -> false);
    }

    /** An iBeacon (uuid, major 7, minor 3) heard by the phone's Bluetooth LE scanner at -60 dBm, as the system's JobScheduler runs the beacon library's scan job. */
    void feedBeacon() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        byte[] adv = new byte[30];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, adv, 0, head.length);
        for (int i = 0; i < 16; i++) adv[9 + i] = (byte) (0xA0 + i);
        adv[26] = 7; adv[28] = 3; adv[29] = (byte) -59;
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(
                ShadowBluetoothDevice.newInstance("C0:FF:EE:00:00:07"), ScanRecord.parseFromBytes(adv), -60, SystemClock.elapsedRealtimeNanos()));
        for (JobInfo job : host.app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (!job.getService().getClassName().equals(ScanJob.class.getName())) continue;
            ScanJob scan = Robolectric.buildService(ScanJob.class).create().get();
            scan.onBind(new Intent());
            scan.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0, false, false, false, null, null, null));
        }
        run(8000, () -> service.getClosestBluetoothBeacon() != null);
    }

    private static ScanResult ap(String ssid, String bssid, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.level = level;
        return r;
    }

    /** The accelerometer and compass reading gravity along (x, y, z), as the phone lies. */
    void sense(float x, float y, float z) {
        SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        for (Sensor s : List.of(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))) {
            float[] v = s.getType() == Sensor.TYPE_ACCELEROMETER ? new float[] {x, y, z} : new float[] {0, 22, -40};
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, v).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
    }

    /** Pumps while the phone lies in the given poses in turn (a new one every 700 ms), one sensor reading every 200 ms. */
    void hold(long ms, BooleanSupplier until, float[]... poses) {
        long start = System.currentTimeMillis();
        while (!until.getAsBoolean() && System.currentTimeMillis() < start + ms) {
            float[] g = poses[(int) ((System.currentTimeMillis() - start) / 700) % poses.length];
            sense(g[0], g[1], g[2]);
            run(200, until);
        }
    }

    /** Pumps like the host, with the device's clock following real time (the app's countdowns read it). */
    void run(long ms, BooleanSupplier until) {
        long end = System.currentTimeMillis() + ms, last = System.currentTimeMillis();
        while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
            host.pump(50, until);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** The next activity the app asked the system for from outside an activity (FLAG_ACTIVITY_NEW_TASK), waiting up to ms. */
    Intent started(Predicate<Intent> which, long ms) {
        Intent[] found = {null};
        run(ms, () -> {
            for (Intent i; found[0] == null && (i = shadowOf(host.app).getNextStartedActivity()) != null; ) if (which.test(i)) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    ToggleButton button(int id) {
        return host.top().findViewById(id);
    }

    /** The phone-created alarms ("create", "createEx") or resets ("reset") of one type (1 voluntary ... 4 watchdog) the stand-in received. */
    List<JsonObject> mobileAlarms(String op, int type) {
        return server.state().getAsJsonArray("mobileAlarms").asList().stream().map(JsonElement::getAsJsonObject)
                .filter(o -> o.get("op").getAsString().equals(op) && o.get("alarmType").getAsInt() == type).toList();
    }

    JsonObject mobileAlarm(String op, int type) {
        List<JsonObject> all = mobileAlarms(op, type);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    int count(String op, int type) {
        return mobileAlarms(op, type).size();
    }

    JsonObject waitForMobileAlarm(String op, int type) {
        run(10000, () -> mobileAlarm(op, type) != null);
        JsonObject o = mobileAlarm(op, type);
        assertNotNull(op + " " + type + " not on the server: " + server.state().get("mobileAlarms") + " screen " + host.texts(), o);
        return o;
    }

    static void assertPosition(JsonObject alarm) {
        JsonObject location = alarm.getAsJsonObject("location");
        assertEquals(45.7640, location.get("Latitude").getAsDouble(), 1e-6);
        assertEquals(4.8357, location.get("Longitude").getAsDouble(), 1e-6);
        String beacons = location.getAsJsonArray("BeaconList").toString();
        assertTrue(beacons, beacons.contains("\"Id\":\"aa:bb:cc:00:00:01\",\"Name\":\"Plant-AP\",\"Type\":1"));
        assertTrue(beacons, beacons.contains("\"Id\":\"a0a1a2a3-a4a5-a6a7-a8a9-aaabacadaeaf.7.3\",\"Name\":\"C0:FF:EE:00:00:07\",\"Type\":2"));
    }
}
