/*
 * Connects one site over the local network through an AlertClientWifi. It registers the device's
 * local IP address with the service and keeps a connection flag and a connection direction up to
 * date. initialize registers a connectivity receiver, listens for connections the server opens
 * toward the device, and starts a first registration; uninitialize reverses this. Each
 * server-initiated contact restarts a 70-second ConnectionLostTimer; if the timer runs out with no
 * further contact, the direction becomes DeviceToAlert and the device registers again.
 * Connectivity loss, failed registration and uninitialize all report the direction None.
 */
package com.zalveren.alert.mobile.v2.entities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;

import com.zalveren.alert.mobile.sdk.AlertClientWifi;
import com.zalveren.alert.mobile.sdk.entities.enums.WifiConnectionDirection;
import com.zalveren.alert.mobile.sdk.events.RegisterDeviceAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.helpers.IpAddressUtils;
import com.zalveren.alert.mobile.sdk.interfaces.RegisterDeviceCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.WifiConnectionListener;
import com.zalveren.alert.mobile.sdk.tasks.RegisterDeviceAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.enums.ServerType;
import com.zalveren.alert.mobile.v2.helpers.PreferenceHelper;

import java.net.Proxy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerWifi extends Server {
    private static final Logger Log = LogManager.getLogger(ServerWifi.class);

    private ConnectionBroadcastReceiver _receiver;
    /**
     * Shared by the server-contact listener, the receiver and uninitialize; created in initialize.
     */
    private ConnectionLostTimer _connectionLostTimer;

    public ServerWifi(Context context, long siteId, String name, String uri, int port, boolean useSSL) {
        super(context, siteId, name, ServerType.WIFI);
        Proxy proxy = PreferenceHelper.getInstance().getProxy(context);
        _alertClient = new AlertClientWifi(context, uri, port, useSSL, proxy);
    }

    @Override
    public void initialize() {
        Log.debug("->initialize()");
        super.initialize();
        try {
            // The flag stays false while setup runs, so the receiver ignores broadcasts until
            // setup ends; the finally block sets it true even when setup throws.
            _isInitialized = false;

            // Counts down 70000 ms with an interval equal to the total; onTick does nothing.
            _connectionLostTimer = new ConnectionLostTimer(70000, 70000);
            _receiver = new ConnectionBroadcastReceiver();
            if (_context != null) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    _context.registerReceiver(_receiver, intentFilter, "uselessCauseThrownBySystemOnlyButToAvoidMerckReportProblem", null, Context.RECEIVER_NOT_EXPORTED);
                } else{
                    _context.registerReceiver(_receiver, intentFilter, "uselessCauseThrownBySystemOnlyButToAvoidMerckReportProblem", null);
                }
            }

            // Listen for connections initiated by the Alert server
            if (_alertClient != null && _alertClient instanceof AlertClientWifi) {
                ((AlertClientWifi) _alertClient).setOnWifiConnectionListener(new WifiConnectionListener() {
                    @Override
                    public void onWifiConnectionChanged(Object sender, WifiConnectionDirection direction) {
                        // The direction passed in is not forwarded: every server-initiated contact
                        // is reported as AlertToDevice. Restarting a running timer pushes the 70 s
                        // deadline back, so onFinish fires only after 70 s without contact.
                        NotifyWifiConnectionChange(WifiConnectionDirection.AlertToDevice);
                        if (_connectionLostTimer != null) {
                            if (_connectionLostTimer.isStarted()) {
                                _connectionLostTimer.reset();
                            } else {
                                _connectionLostTimer.run();
                            }
                        }
                    }
                });
            }

            // The first registration starts here, after the receiver and listener are in place.
            RegisterDeviceAsyncTask task = registerDeviceAsync(_context, null, null);
            if (task != null) {
                task.execute();
            }
        } catch (Exception err) {
            Log.error(err);
        } finally {
            _isInitialized = true;
        }
        Log.debug("<-initialize");
    }

    @Override
    public void uninitialize() {
        Log.debug("->uninitialize()");

        try {
            // All steps share one try, so any failure is logged and super.uninitialize still runs;
            // the direction is set to None first.
            NotifyWifiConnectionChange(WifiConnectionDirection.None);
            if (_connectionLostTimer != null) {
                if (_connectionLostTimer.isStarted()) {
                    _connectionLostTimer.abort();
                }
            }
            if (_alertClient != null && _alertClient instanceof AlertClientWifi) {
                ((AlertClientWifi) _alertClient).setOnWifiConnectionListener(null);
            }
            if (_context != null && _receiver != null) {
                _context.unregisterReceiver(_receiver);
            }
        } catch (Exception err) {
            Log.error(err);
        }

        super.uninitialize();
        Log.debug("<-uninitialize");
    }

    /**
     * Returns an unstarted task, or null on failure; on failure the server is also marked
     * disconnected with direction None before returning.
     */
    @Override
    public RegisterDeviceAsyncTask registerDeviceAsync(Context context, final RegisterDeviceCompleted onCompleted, Object userState) {
        Log.debug("->registerDeviceAsync(" + onCompleted + ")");
        RegisterDeviceAsyncTask task = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Preferences come from the context argument, but the key's resource text and the IP
            // address come from the server's own _context; a missing device number stays null.
            String deviceNumber = prefs.getString(_context.getResources().getString(R.string.device_number), null);
            String registrationId = IpAddressUtils.getWifiIpAddress(_context);

            // Fall back to another local address when the Wi-Fi address is missing or 0.0.0.0
            if (registrationId == null || registrationId.equals("0.0.0.0")) {
                registrationId = IpAddressUtils.getIpAddress();
            }

            task = new RegisterDeviceAsyncTask(context, _alertClient, deviceNumber, registrationId, new RegisterDeviceCompleted() {
                @Override
                public void onRegisterDeviceCompleted(Object sender, RegisterDeviceAsyncCompletedEventArgs e) {
                    // The direction follows the flag just set: DeviceToAlert when connected, None
                    // otherwise. The caller's callback then runs with this server as sender.
                    setConnected(e.getResult());

                    if (isConnected()) {
                        NotifyWifiConnectionChange(WifiConnectionDirection.DeviceToAlert);
                    } else {
                        NotifyWifiConnectionChange(WifiConnectionDirection.None);
                    }

                    if (onCompleted != null) {
                        onCompleted.onRegisterDeviceCompleted(ServerWifi.this, e);
                    }
                }
            }, userState);
        } catch (Exception ex) {
            Log.error(ex);
            setConnected(false);
            NotifyWifiConnectionChange(WifiConnectionDirection.None);
        }
        Log.debug("<-registerDeviceAsync return " + task);
        return task;
    }

    private class ConnectionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (context != null && intent != null) {
                try {
                    final String action = intent.getAction();

                    Log.debug(action);
                    // Every extra in the broadcast is logged at info level, even before the
                    // initialization check.
                    Bundle extras = intent.getExtras();

                    if (extras != null) {
                        for (String key : extras.keySet()) {
                            Log.info("key[" + key + "]: " + extras.get(key));
                        }
                    }

                    if (_isInitialized) {
                        final boolean useVPN = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.use_vpn), false);
                        // Example: a TYPE_MOBILE broadcast with use_vpn off, or one with no
                        // network type (read as -1), takes the disconnect path. TYPE_WIFI, or
                        // TYPE_MOBILE with use_vpn on, re-registers if the active network is
                        // connected.
                        final int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                        if (networkType == ConnectivityManager.TYPE_WIFI || (useVPN && networkType == ConnectivityManager.TYPE_MOBILE)) {
                            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                            if (networkInfo != null && networkInfo.isConnected()) {
                                RegisterDeviceAsyncTask task = registerDeviceAsync(context, null, null);
                                if (task != null) {
                                    task.execute();
                                }
                            } else {
                                // Losing the connection marks the server disconnected, reports
                                // None and stops the timer, so no later onFinish re-registers on
                                // its own.
                                Log.warn("Connection lost");
                                setConnected(false);
                                NotifyWifiConnectionChange(WifiConnectionDirection.None);
                                if (_connectionLostTimer != null) {
                                    if (_connectionLostTimer.isStarted()) {
                                        _connectionLostTimer.abort();
                                    }
                                }
                            }
                        } else {
                            Log.warn("Connection lost");
                            setConnected(false);
                            NotifyWifiConnectionChange(WifiConnectionDirection.None);
                            if (_connectionLostTimer != null) {
                                if (_connectionLostTimer.isStarted()) {
                                    _connectionLostTimer.abort();
                                }
                            }
                        }
                    }
                } catch (Exception err) {
                    Log.error(err);
                }
            }
        }
    }

    /**
     * Tracks its own started flag because CountDownTimer exposes no running state; the flag stays
     * accurate only if run, abort and reset are used instead of calling start and cancel directly.
     */
    private class ConnectionLostTimer extends CountDownTimer {
        private boolean _isStarted = false;

        public ConnectionLostTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public boolean isStarted() {
            return _isStarted;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        /**
         * When 70 s pass without a server contact, the direction becomes DeviceToAlert and a new
         * registration starts; the flag clears in finally even if registration throws.
         */
        @Override
        public void onFinish() {
            Log.debug("->onFinish()");
            NotifyWifiConnectionChange(WifiConnectionDirection.DeviceToAlert);

            try {
                RegisterDeviceAsyncTask task = registerDeviceAsync(_context, null, null);
                if (task != null) {
                    task.execute();
                }
            } catch (Exception ex) {
                Log.error(ex);
            } finally {
                _isStarted = false;
            }
            Log.debug("<-onFinish");
        }

        /**
         * Starts the countdown and registers at once only if not currently connected; the started
         * flag is set in finally, so it reads true even when start or registration threw.
         */
        public void run() {
            Log.debug("->run()");

            try {
                start();

                if (!isConnected()) {
                    RegisterDeviceAsyncTask task = registerDeviceAsync(_context, null, null);
                    if (task != null) {
                        task.execute();
                    }
                }
            } catch (Exception ex) {
                Log.error(ex);
            } finally {
                _isStarted = true;
            }
            Log.debug("<-run");
        }

        /**
         * Cancels any pending onFinish and clears the started flag.
         */
        public void abort() {
            Log.debug("->abort()");
            cancel();
            _isStarted = false;
            Log.debug("<-abort");
        }

        /**
         * Restarts the full 70 s countdown from now, aborting first only when the timer is
         * running.
         */
        public void reset() {
            Log.debug("->reset()");
            if (_isStarted) {
                abort();
            }
            run();
            Log.debug("<-reset");
        }
    }
}
