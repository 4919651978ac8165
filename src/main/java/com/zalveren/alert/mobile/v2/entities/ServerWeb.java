/*
 * Connects one Internet-type site to the Alert service through an AlertClientWeb and turns its
 * push payloads into listener callbacks. The constructor builds the client with the app's proxy
 * setting and gateway name. initialize makes this object the client's GCM registration listener
 * and registers a connectivity receiver, and uninitialize undoes both. registerDeviceAsync builds
 * the registration task that the token-change hook and the receiver run whenever a token changes
 * or Wi-Fi or cellular comes back, and the task's result sets the connected flag.
 * AnalyzeNotification decodes a JSON message by its top-level key and forwards the decoded Alarm,
 * AlertEvent or ServiceMessage to the alert listener.
 */
package com.zalveren.alert.mobile.v2.entities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zalveren.alert.mobile.sdk.AlertClientWeb;
import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.AlertEvent;
import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;
import com.zalveren.alert.mobile.sdk.events.OnAlarmEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlertEventEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnServiceMessageEventArgs;
import com.zalveren.alert.mobile.sdk.events.RegisterDeviceAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.helpers.JsonUtils;
import com.zalveren.alert.mobile.sdk.interfaces.GcmRegistrationListener;
import com.zalveren.alert.mobile.sdk.interfaces.RegisterDeviceCompleted;
import com.zalveren.alert.mobile.sdk.tasks.RegisterDeviceAsyncTask;
import com.zalveren.alert.mobile.v2.R;
import com.zalveren.alert.mobile.v2.entities.enums.ServerType;
import com.zalveren.alert.mobile.v2.helpers.PreferenceHelper;

import java.io.Serializable;
import java.net.Proxy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerWeb extends Server implements GcmRegistrationListener, Serializable {
    private static final long serialVersionUID = 1L;

    private static final Logger Log = LogManager.getLogger(ServerWeb.class.getName());

    /**
     * Created in initialize and unregistered in uninitialize, so uninitialize depends on
     * initialize having run first.
     */
    private ConnectionBroadcastReceiver _receiver;

    /**
     * Building the client here, rather than in initialize, lets getGatewayName and setGatewayName
     * work before initialization; the site name also becomes the initial gateway name.
     */
    public ServerWeb(Context context, long siteId, String name, String uri, int port, boolean useSSL, String alertName) {
        super(context, siteId, name, ServerType.Internet);
        Proxy proxy = PreferenceHelper.getInstance().getProxy(context);
        _alertClient = new AlertClientWeb(context, uri, port, useSSL, proxy);
        ((AlertClientWeb) _alertClient).setGatewayName(name);
        _alertClient.setAlertName(alertName);
    }

    /**
     * Returns null when no client exists; the cast relies on the client being the AlertClientWeb
     * built in the constructor.
     */
    public String getGatewayName() {
        if (_alertClient != null) {
            return ((AlertClientWeb) _alertClient).getGatewayName();
        } else {
            return null;
        }
    }

    public void setGatewayName(String gatewayName) {
        if (_alertClient != null) {
            ((AlertClientWeb) _alertClient).setGatewayName(gatewayName);
        }
    }

    @Override
    public void initialize() {
        Log.debug("->initialize()");
        // The base initialization runs before the listener and receiver are attached, and
        // uninitialize detaches them in the reverse order.
        super.initialize();

        ((AlertClientWeb) _alertClient).setGcmRegistrationListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        _receiver = new ConnectionBroadcastReceiver();
        // From Android S (API 31) on, the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // only the system or this app can deliver to it; older versions use the four-argument
        // overload. Both branches pass the same broadcast permission string.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            _context.registerReceiver(_receiver, intentFilter, "uselessCauseThrownBySystemOnlyButToAvoidMerckReportProblem", null, Context.RECEIVER_NOT_EXPORTED);
        } else{
            _context.registerReceiver(_receiver, intentFilter, "uselessCauseThrownBySystemOnlyButToAvoidMerckReportProblem", null);
        }
        Log.debug("<-initialize");
    }

    @Override
    public void uninitialize() {
        Log.debug("->uninitialize()");

        // The receiver and listener are detached before the base uninitialize runs, so no
        // connectivity broadcast can start a new registration during teardown.
        _context.unregisterReceiver(_receiver);
        ((AlertClientWeb) _alertClient).setGcmRegistrationListener(null);

        super.uninitialize();
        Log.debug("<-uninitialize");
    }

    /**
     * Builds, but does not start, a registration task; callers must call execute on it. Any
     * exception while reading preferences or creating the task is logged and null is returned,
     * which each caller in this class checks for.
     */
    @Override
    public RegisterDeviceAsyncTask registerDeviceAsync(Context context, final RegisterDeviceCompleted onCompleted, Object userState) {
        Log.debug("->registerDeviceAsync(" + onCompleted + ")");
        RegisterDeviceAsyncTask task = null;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing device number becomes the empty string rather than null.
            String deviceNumber = prefs.getString(context.getResources().getString(R.string.device_number), "");
            // Prefer the Pushy registration id, fall back to the device registration id
            String registrationId = prefs.getString("pushy_registration_id", "");
            // Example: with no pushy_registration_id stored, the lookup yields the empty string,
            // so device_registration_id is used; if both are absent, the task gets the empty
            // string.
            if (registrationId == null || registrationId.isEmpty()) {
                registrationId = prefs.getString("device_registration_id", "");
            }
            task = new RegisterDeviceAsyncTask(context, _alertClient, deviceNumber, registrationId, new RegisterDeviceCompleted() {
                @Override
                public void onRegisterDeviceCompleted(Object sender, RegisterDeviceAsyncCompletedEventArgs e) {
                    // Connection state is taken only from the task result; after that, the
                    // caller's callback, if any, is told with this server as sender.
                    setConnected(e.getResult());

                    if (onCompleted != null) {
                        onCompleted.onRegisterDeviceCompleted(ServerWeb.this, e);
                    }
                }
            }, userState);
        } catch (Exception ex) {
            Log.error(ex);
        }
        Log.debug("<-registerDeviceAsync return " + task);
        return task;
    }

    /**
     * Only the first key found is handled, in the order ME, AE, AR, AA, EE, ER, IA, IE, IR, so a
     * payload holding both AE and AR is treated as an alarm event only. Each branch re-serializes
     * the nested value and parses it with JsonUtils into the matching type. Nothing is forwarded
     * when no listener is set.
     */
    public void AnalyzeNotification(String message) {
        Log.debug("->AnalyzeNotification(" + message + ")");
        try {
            Object obj = null;
            JSONObject json = new JSONObject(message);

            if (json.has("ME")) {
                Log.info("Message Event");

                obj = json.get("ME");
                if (obj != null) {
                    ServiceMessage sMessage = JsonUtils.fromJson(obj.toString(), ServiceMessage.class);
                    if (_alertListener != null) {
                        _alertListener.onServiceMessage(this, new OnServiceMessageEventArgs(_id, sMessage));
                    }
                } else {
                    Log.warn("obj is null");
                }
            } else if (json.has("AE")) {
                Log.info("Alarm Event");

                obj = json.get("AE");
                if (obj != null) {
                    Alarm alarm = JsonUtils.fromJson(obj.toString(), Alarm.class);
                    if (_alertListener != null) {
                        _alertListener.onAlarm(this, new OnAlarmEventArgs(_id, alarm));
                    }
                } else {
                    Log.warn("obj is null");
                }
            } else if (json.has("AR")) {
                Log.info("Alarm Reset");

                obj = json.get("AR");
                if (obj != null) {
                    Alarm alarm = JsonUtils.fromJson(obj.toString(), Alarm.class);
                    if (_alertListener != null) {
                        _alertListener.onAlarmReset(this, new OnAlarmEventArgs(_id, alarm));
                    }
                } else {
                    Log.warn("obj is null");
                }
            } else if (json.has("AA")) {
                Log.info("Alarm Ack");

                obj = json.get("AA");
                if (obj != null) {
                    Alarm alarm = JsonUtils.fromJson(obj.toString(), Alarm.class);
                    if (_alertListener != null) {
                        _alertListener.onAlarmAck(this, new OnAlarmEventArgs(_id, alarm));
                    }
                } else {
                    Log.warn("obj is null");
                }
            } else if (json.has("EE")) {
                Log.info("Event Event");

                obj = json.get("EE");
                if (obj != null) {
                    AlertEvent event = JsonUtils.fromJson(obj.toString(), AlertEvent.class);
                    if (_alertListener != null) {
                        _alertListener.onAlertEvent(this, new OnAlertEventEventArgs(_id, event));
                    }
                } else {
                    Log.warn("obj is null");
                }
            } else if (json.has("ER")) {
                Log.info("Event Reset");

                obj = json.get("ER");
                if (obj != null) {
                    AlertEvent event = JsonUtils.fromJson(obj.toString(), AlertEvent.class);
                    if (_alertListener != null) {
                        _alertListener.onAlertEventReset(this, new OnAlertEventEventArgs(_id, event));
                    }
                } else {
                    Log.warn("obj is null");
                }
            } else if (json.has("IA")) {
                Log.info("Information Alarm Ack");

                obj = json.get("IA");
                if (obj != null) {
                    Alarm alarm = JsonUtils.fromJson(obj.toString(), Alarm.class);
                    if (_alertListener != null) {
                        _alertListener.onInformationAlarmAck(this, new OnAlarmEventArgs(_id, alarm));
                    }
                } else {
                    Log.warn("obj is null");
                }
            } else if (json.has("IE")) {
                Log.info("Information Alarm Event");

                obj = json.get("IE");
                if (obj != null) {
                    Alarm alarm = JsonUtils.fromJson(obj.toString(), Alarm.class);
                    if (_alertListener != null) {
                        _alertListener.onInformationAlarm(this, new OnAlarmEventArgs(_id, alarm));
                    }
                } else {
                    Log.warn("obj is null");
                }
            } else if (json.has("IR")) {
                Log.info("Information Alarm Reset");

                obj = json.get("IR");
                if (obj != null) {
                    Alarm alarm = JsonUtils.fromJson(obj.toString(), Alarm.class);
                    if (_alertListener != null) {
                        _alertListener.onInformationAlarmReset(this, new OnAlarmEventArgs(_id, alarm));
                    }
                } else {
                    Log.warn("obj is null");
                }
            } else {
                // Messages with none of the known keys are only logged.
                Log.warn("Message type unknown");
            }
        } catch (JSONException ex) {
            // Only JSONException is caught, so invalid JSON is logged and dropped; any other
            // exception propagates to the caller.
            Log.error(ex);
        }

        Log.debug("<-AnalyzeNotification");
    }

    /**
     * Re-registers at once whenever the push token changes; the registration id is read from
     * preferences, not from the token argument.
     */
    @Override
    public void onTokenChanged(String token) {
        RegisterDeviceAsyncTask task = registerDeviceAsync(_context, null, null);
        if (task != null) {
            task.execute();
        }
    }

    /**
     * Keeps the connection flag in step with system connectivity broadcasts; broadcasts are
     * ignored while _isInitialized is false.
     */
    private class ConnectionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();

                if (action != null) {
                    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        if (_isInitialized) {
                            ConnectivityManager cm =
                                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                            Network activeNetwork = cm.getActiveNetwork();
                            if (activeNetwork != null) {
                                NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);
                                // Example: an active network with only Ethernet transport counts
                                // as disconnected, as does one whose capabilities are null; only
                                // Wi-Fi or cellular transport counts as connected.
                                boolean isConnected = nc != null &&
                                        (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
                                handleConnectivityChange(context, isConnected);
                            } else {
                                handleConnectivityChange(context, false);
                            }
                        }
                    }
                }
            }
        }

        /**
         * True, which here means Wi-Fi or cellular, starts a fresh registration whose result sets
         * the connected flag; false marks the server disconnected at once, without contacting the
         * service.
         */
        private void handleConnectivityChange(Context context, boolean isWifiConnected) {
            if (isWifiConnected) {
                RegisterDeviceAsyncTask task = registerDeviceAsync(context, null, null);
                if (task != null) {
                    task.execute();
                }
            } else {
                Log.info("Connection lost");
                setConnected(false);
            }
        }
    }
}
