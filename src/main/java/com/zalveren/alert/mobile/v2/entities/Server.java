/*
 * Wraps an AlertClient as one configurable server entry and adds local session tracking and
 * connection-state tracking on top of its asynchronous calls. initialize wires the client's push
 * events to the AlertListener, tagging each with this server's _id, and registers an airplane-mode
 * receiver; uninitialize undoes both and closes any open session. openSessionAsync stores the
 * session id and starts a countdown that closes the session when the server's timeout runs out,
 * and most other requests pass that _sessionId through. Completion callbacks run analyseError on
 * an error before the caller's own callback, so a failed request ends the local session and can
 * mark the server disconnected. Address, port, security flag and alert name live in the
 * AlertClient, so they read as defaults while no client is set.
 */
package com.zalveren.alert.mobile.v2.entities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.AlertApiCst;
import com.zalveren.alert.mobile.sdk.entities.AlertApiException;
import com.zalveren.alert.mobile.sdk.entities.AlertEvent;
import com.zalveren.alert.mobile.sdk.entities.Location;
import com.zalveren.alert.mobile.sdk.entities.ServiceMessage;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;
import com.zalveren.alert.mobile.sdk.entities.enums.WifiConnectionDirection;
import com.zalveren.alert.mobile.sdk.events.AckAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.AckAlarmListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.AckCallAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.CloseSessionAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.CommentAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.CreateAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.ExecuteCommandAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.ExecuteCommandListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetAlarmHistoryListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetAlarmListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetOrSetTagValueListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetOrSetUserStatusAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetPatrolAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetPatrolListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetTagGroupListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetTagListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.GetUserStatusListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.MaskAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.MaskAlarmListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlarmEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnAlertEventEventArgs;
import com.zalveren.alert.mobile.sdk.events.OnServiceMessageEventArgs;
import com.zalveren.alert.mobile.sdk.events.OpenSessionAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.ResetAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.events.SetAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.AckAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.AckAlarmListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.AckCallCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.AlertClientListener;
import com.zalveren.alert.mobile.sdk.interfaces.CloseSessionCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.CommentAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.CreateAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.ExecuteCommandCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.ExecuteCommandListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlarmHistoryListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlarmListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetOrSetTagValueListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetOrSetUserStatusCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetPatrolCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetPatrolListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetTagGroupListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetTagListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.GetUserStatusListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.MaskAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.MaskAlarmListCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.OpenSessionCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.RegisterDeviceCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.ResetAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.SetAlarmCompleted;
import com.zalveren.alert.mobile.sdk.interfaces.WifiConnectionListener;
import com.zalveren.alert.mobile.sdk.tasks.AckAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.AckAlarmListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.AckCallAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.CloseSessionAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.CommentAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.CreateAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.CreateAlarmExAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.ExecuteCommandAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.ExecuteCommandListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetAlarmHistoryListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetAlarmListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetPatrolAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetPatrolListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetTagGroupListFromParentAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetTagListForTagGroupAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetTagValueListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetUserStatusAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.GetUserStatusListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.MaskAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.MaskAlarmListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.OpenSessionAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.RegisterDeviceAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.ResetAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.SetAlarmAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.SetTagValueListAsyncTask;
import com.zalveren.alert.mobile.sdk.tasks.SetUserStatusAsyncTask;
import com.zalveren.alert.mobile.v2.entities.enums.ServerType;
import com.zalveren.alert.mobile.v2.interfaces.AlertListener;
import com.zalveren.alert.mobile.v2.interfaces.ConnectionListener;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * _alertClient is not assigned anywhere in this class, so until a subclass or other code in the
 * package sets it, every request method returns null and every delegating getter returns its
 * default value.
 */
public class Server {


    /**
     * One logger shared by all instances; lifecycle methods log entry and exit at info level, and
     * several request methods log them at debug level.
     */
    private static Logger Log = LogManager.getLogger(Server.class.getName());

    /**
     * Set true at the end of initialize and false at the end of uninitialize, whether or not an
     * AlertClient was present.
     */
    protected boolean _isInitialized;

    /**
     * Used only to register and unregister the airplane-mode receiver; each request method takes
     * its own Context argument instead.
     */
    protected Context _context;
    /**
     * Countdown started after a successful open. It acts only when it runs out, closing the
     * session through closeSessionAsync with no context, callback or state, so no caller callback
     * runs for that close; its completion still calls cancelSession or analyseError, which clears
     * _sessionId.
     */
    private class SessionTimeoutTimer extends CountDownTimer {
        public SessionTimeoutTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {}
        @Override
        public void onFinish() {
        {
                // closeSessionAsync returns null when there is no AlertClient, hence the check;
                // otherwise the returned task is started here with execute().
                CloseSessionAsyncTask task = closeSessionAsync(null, null, null);
                if (task != null)
                    task.execute();
            }
        }
    }
    // SessionTimeout gérer automatique
    private SessionTimeoutTimer _sessionTimeoutTimer;
    /**
     * Id of the session returned by the last successful open; zero means no session, which
     * isLogged reads and cancelSession restores. Most request methods send its value at the moment
     * of the call, so a call made after the session ended sends 0.
     */
    protected int _sessionId;
    /**
     * True while an open request is in flight; openSessionAsync refuses a second open until the
     * completion callback or cancelSession clears it.
     */
    private boolean _isLogging;




    /**
     * Identifier of this server entry, copied into every event args object the client listener
     * builds, so a listener shared by several servers receives the source id with each push.
     */
    protected long _id;
    protected long _siteId;
    protected String _name;
    /**
     * Plain flag with getter and setter; nothing else in this class reads it apart from toString.
     */
    private boolean _isDefault;
    protected ServerType _type;

    /**
     * Tri-state: null until the first setConnected call, so that first call always notifies the
     * connection listener, even when it reports false.
     */
    private Boolean _isConnected = null;
    /**
     * Created and registered in initialize, unregistered in uninitialize.
     */
    private AirPlaneModeReceiver _receiver;

    /**
     * Holds address, port, security flag and alert name and performs every remote request; the
     * wrappers below add session and error handling around it.
     */
    protected AlertClient _alertClient;
    /**
     * Key names, one per server property, written as upper-case constants.
     */
    public static final String _ID = "ID";
    public static final String TYPE = "TYPE";
    public static final String SITE_ID = "SITE_ID";
    public static final String NAME = "NAME";
    public static final String IS_DEFAULT = "IS_DEFAULT";
    public static final String ADDRESS = "ADDRESS";
    public static final String PORT = "PORT";
    public static final String SECURE_CONNECTION = "SECURE_CONNECTION";
    public static final String ALERT_NAME = "ALERT_NAME";


    /**
     * Length limits in characters for the name, the address and the alert name; the alert name
     * shares the address limit of 150.
     */
    public static final int NAME_MAX_LENGTH = 50;
    public static final int ADDRESS_MAX_LENGTH = 150;
    public static final int ALERT_NAME_MAX_LENGTH = ADDRESS_MAX_LENGTH;


    /**
     * Listens for airplane-mode broadcasts and can only mark the server disconnected: switching
     * airplane mode on calls setConnected(false), while switching it off changes nothing here.
     */
    private class AirPlaneModeReceiver extends BroadcastReceiver {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Null intents and other actions return early, so the global setting is read only for
            // an airplane-mode change.
            if (intent == null)
                return;
            if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction()) == false)
                return;
            // The global setting reads nonzero when airplane mode is on and defaults to 0 when
            // absent, so only the on state reaches setConnected.
            if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0)
                setConnected(false);
        }
    }

    /**
     * Receives pushed alarms, events and service messages once initialize has wired the client
     * listener; while it is null those pushes are dropped.
     */
    protected AlertListener _alertListener;
    /**
     * Told about each change of _isConnected through setConnected, receiving this Server as the
     * argument.
     */
    protected ConnectionListener _connectionListener;

    /**
     * Last direction handed to the Wi-Fi listener; starts at None and is updated only when a
     * listener is set.
     */
    protected WifiConnectionDirection _lastWifiConnectionDirection;

    /**
     * Receives direction changes from NotifyWifiConnectionChange, including the combined Both
     * value.
     */
    protected WifiConnectionListener _WifiConnectionListener;



    /**
     * Sets identity only; no AlertClient is created and no receiver is registered until
     * initialize, and _isConnected starts as null so the first setConnected call always reaches
     * the connection listener.
     */
    public Server(Context context, long siteId, String name, ServerType type) {
        _context = context;
        _siteId = siteId;
        _name = name;
        _type = type;
        _lastWifiConnectionDirection = WifiConnectionDirection.None;
        _isConnected = null;
        _isLogging = false;
    }

    @Override
    protected void finalize() throws Throwable {
        if (_alertClient != null)
            _alertClient.finalize();

        super.finalize();
    }

    public boolean isInitialized() {
        return _isInitialized;
    }

    public long getId() {
        return _id;
    }

    public void setId(long value) {
        _id = value;
    }

    public long getSiteId() {
        return _siteId;
    }

    public void setSiteId(long value) {
        _siteId = value;
    }

    public String getName() {
        return _name;
    }

    public void setName(String value) {
        _name = value;
    }

    public boolean isDefault() {
        return _isDefault;
    }

    public void setDefault(boolean value) {
        _isDefault = value;
    }

    /**
     * Delegates to the AlertClient; with no client it returns an empty string, and the matching
     * setter silently drops the new value.
     */
    public String getAddress() {
        String result = "";
        if(_alertClient!=null)
            result = _alertClient.getAddress();
        return result;
    }

    public void setAddress(String value) {
        if(_alertClient!=null)
            _alertClient.setAddress(value);
    }

    /**
     * Reads false when no AlertClient exists; the setter below is ignored in that case.
     */
    public boolean isSecureConnection() {
        boolean result = false;
        if(_alertClient!=null)
            result = _alertClient.isSecureConnection();
        return result;
    }
    public void setSecureConnection(boolean value) {
        if(_alertClient!=null)
            _alertClient.setSecureConnection(value);
    }

    /**
     * Returns 0 when no AlertClient exists, which is also what toString then shows.
     */
    public int getPort() {
        int result = 0;
        if(_alertClient!=null)
            result = _alertClient.getPort();
        return result;
    }

    public void setPort(int value) {
        if(_alertClient!=null)
            _alertClient.setPort(value);
    }

    /**
     * Returns an empty string with no AlertClient; setAlertName is ignored in that case.
     */
    public String getAlertName() {
        String result = "";
        if(_alertClient!=null)
            result = _alertClient.getAlertName();
        return result;
    }

    public void setAlertName(String value) {
        if(_alertClient!=null)
            _alertClient.setAlertName(value);
    }

    public ServerType getType() {
        return _type;
    }

    public void setType(ServerType type) {
        _type = type;
    }


    /**
     * A server whose state was never set, with _isConnected still null, reads as not connected.
     */
    public boolean isConnected() {
        if (_isConnected != null)
            return _isConnected;
        return false;
    }

    /**
     * Notifies only on a real change or on the first value after null. Example: from null,
     * setConnected(false) fires the listener; a second false does nothing; a later true fires it
     * again.
     */
    protected void setConnected(boolean value) {
        // The cast unboxes the stored Boolean so the comparison is by value; it is safe because
        // the null case is tested first.
        if (_isConnected == null || (boolean) _isConnected != value) {
            Log.debug("->setConnected(" + value + ")");
            _isConnected = value;
            if (_connectionListener != null)
                _connectionListener.onStateChanged(this);
            Log.debug("<-setConnected");
        }
    }

    /**
     * A session exists whenever _sessionId is positive; cancelSession, which every error path
     * reaches, resets it to 0.
     */
    public boolean isLogged() {
        return _sessionId > 0;
    }


    public void setOnAlertListener(AlertListener listener) {
        _alertListener = listener;
    }



    public void setConnectionListener(ConnectionListener listener) {
        _connectionListener = listener;
    }

    /**
     * Setting the listener does not replay the current direction; only later changes are reported.
     */
    public void setOnWifiConnectionListener(WifiConnectionListener listener) {
        _WifiConnectionListener = listener;
    }

    /**
     * Ends the session locally without contacting the server: stops the timeout countdown so it
     * cannot later fire a close, clears the id, and releases the open-in-progress flag so
     * openSessionAsync works again.
     */
    private void cancelSession() {
        if (_sessionTimeoutTimer != null) {
            _sessionTimeoutTimer.cancel();
            _sessionTimeoutTimer = null;
        }
        _sessionId = 0;
        _isLogging = false;
    }

    /**
     * Maps a request error onto local state. Every non-null exception cancels the session,
     * whichever branch it takes; the NOAPP error code, FileNotFoundException and
     * Resources.NotFoundException also mark the server disconnected. Because callbacks call this
     * before the caller's own callback, the caller already sees isLogged() as false after any
     * failed request.
     */
    private void analyseError(Exception ex)
    {
        if (ex == null)
            return;
        // Server errors carry a numeric code; only NOAPP changes the connection state, every code
        // clears the session.
        if (ex instanceof AlertApiException){
            int code = ((AlertApiException)ex).getErrorCode();
            switch (code){
                case AlertApiCst.ALERT_ERR_NOAPP:
                    setConnected(false);
                    // falls through: the session is cancelled as well
                case AlertApiCst.ALERT_ERR_NOUSERLOGGED:
                    cancelSession();
                    break;
                default:
                    cancelSession();
                    break;
            }
        }
        else if (ex instanceof FileNotFoundException || ex instanceof Resources.NotFoundException)
        {
            // These two exception types are handled like the NOAPP code: the server is marked
            // disconnected first, then the session is cleared.
            setConnected(false);
            cancelSession();
        }
        else if (ex instanceof LoginException)
            cancelSession();
        else
        {
            // Any other exception type still ends the local session, so after any failure a new
            // open is needed before session-based requests succeed.
            cancelSession();
        }

    }

    /**
     * Reports Wi-Fi direction changes and drops repeats; a direct flip between DeviceToAlert and
     * AlertToDevice is reported as Both. Example: last DeviceToAlert, new AlertToDevice gives Both
     * and stores AlertToDevice; a following DeviceToAlert gives Both again; repeating
     * DeviceToAlert gives nothing.
     */
    protected void NotifyWifiConnectionChange(WifiConnectionDirection state)
    {
        Log.debug("->NotifyWifiConnectionChange(" + state + ")");
        // With no listener set the new state is not stored either, so once a listener is added its
        // first change is compared with the older direction.
        if(state != _lastWifiConnectionDirection && _WifiConnectionListener != null)
        {
            if(_lastWifiConnectionDirection == WifiConnectionDirection.DeviceToAlert && state == WifiConnectionDirection.AlertToDevice  ||
                    _lastWifiConnectionDirection == WifiConnectionDirection.AlertToDevice && state == WifiConnectionDirection.DeviceToAlert)
            {
                _WifiConnectionListener.onWifiConnectionChanged(this, WifiConnectionDirection.Both);
            }
            else
            {
                _WifiConnectionListener.onWifiConnectionChanged(this, state);
            }
            // The raw state is stored, never Both, so the next flip between the two directions is
            // still detected.
            _lastWifiConnectionDirection = state;

        }
        Log.debug("<-NotifyWifiConnectionChange");
    }


    /**
     * Must run before pushes reach _alertListener and before airplane-mode changes are tracked.
     * Calling it again replaces _receiver, and uninitialize unregisters only the receiver held
     * there.
     */
    public void initialize()
    {
        Log.info("->initialize()");
        if(_alertClient!=null) {
            // The client is initialized, then given a listener that wraps each push in event args
            // carrying _id.
            _alertClient.initialize();
            // Each callback reads _alertListener when the push arrives, so setOnAlertListener can
            // be called before or after initialize and the latest listener is used.
            _alertClient.setAlertClientListener(new AlertClientListener() {
                @Override
                public void onServiceMessage(Object sender, ServiceMessage event) {
                    if (_alertListener != null)
                        _alertListener.onServiceMessage(this, new OnServiceMessageEventArgs(_id, event));
                }

                @Override
                public void onAlertEvent(Object sender, AlertEvent data) {
                    if (_alertListener != null)
                        _alertListener.onAlertEvent(this, new OnAlertEventEventArgs(_id, data));
                }

                @Override
                public void onAlertEventReset(Object sender, AlertEvent data) {
                    if (_alertListener != null)
                        _alertListener.onAlertEventReset(this, new OnAlertEventEventArgs(_id, data));

                }

                @Override
                public void onAlarm(Object sender, Alarm data) {
                    if (_alertListener != null)
                        _alertListener.onAlarm(this, new OnAlarmEventArgs(_id, data));
                }

                @Override
                public void onAlarmReset(Object sender, Alarm data) {
                    if (_alertListener != null)
                        _alertListener.onAlarmReset(this, new OnAlarmEventArgs(_id, data));
                }

                @Override
                public void onAlarmAck(Object sender, Alarm data) {
                    if (_alertListener != null)
                        _alertListener.onAlarmAck(this, new OnAlarmEventArgs(_id, data));
                }

                // The client's onAlarmInformation callbacks map to the listener's
                // onInformationAlarm names, for new, reset and acknowledged information alarms.
                @Override
                public void onAlarmInformation(Object sender, Alarm data) {
                    if (_alertListener != null)
                        _alertListener.onInformationAlarm(this, new OnAlarmEventArgs(_id, data));
                }

                @Override
                public void onAlarmInformationReset(Object sender, Alarm data) {
                    if (_alertListener != null)
                        _alertListener.onInformationAlarmReset(this, new OnAlarmEventArgs(_id, data));
                }

                @Override
                public void onAlarmInformationAck(Object sender, Alarm data) {
                    if (_alertListener != null)
                        _alertListener.onInformationAlarmAck(this, new OnAlarmEventArgs(_id, data));
                }
            });
        }

        //Gestion IsConnected par AirPlaneModeReceiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // The receiver is registered whether or not an AlertClient exists, so airplane-mode
        // tracking does not depend on a client.
        _receiver = new AirPlaneModeReceiver();
        // From VERSION_CODES.S on, registration passes RECEIVER_NOT_EXPORTED so other apps cannot
        // deliver to this receiver; earlier releases use the overload without flags. Both pass the
        // same broadcast permission string, which a sender must hold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            _context.registerReceiver(_receiver, filter, "uselessCauseThrownBySystemOnlyButToAvoidMerckReportProblem", null, Context.RECEIVER_NOT_EXPORTED);
        else
            _context.registerReceiver(_receiver, filter, "uselessCauseThrownBySystemOnlyButToAvoidMerckReportProblem", null);
        _isInitialized = true;
        Log.info("<-initialize");
    }

    public void uninitialize()
    {
        Log.info("->uninitialize()");
        // unregisterReceiver throws when the receiver is not registered, for example if initialize
        // never ran; the exception is logged and teardown continues.
        try
        {
            _context.unregisterReceiver(_receiver);

        }
        catch (Exception ex)
        {
            Log.error(ex);
        }
        // An open session is closed on the server before the client is torn down; the close task
        // is started here and not awaited.
        if(this.isLogged()){
            CloseSessionAsyncTask task = closeSessionAsync(null, null, null);
            if (task != null)
                task.execute();
        }
        if(_alertClient!=null){
            // After this, pushes from the client no longer reach _alertListener through this
            // wrapper.
            _alertClient.setAlertClientListener(null);
            _alertClient.uninitialize();
        }
        _isInitialized = false;
        Log.info("<-uninitialize");
    }

    /**
     * Uses the device number given by the caller, not _sessionId. Errors still go through
     * analyseError, so a failure can end the local session.
     */
    public AckCallAsyncTask ackCallAsync(Context context, String deviceNumber, boolean ack, final AckCallCompleted onCompleted, Object state)
    {
        Log.debug("->ackCallAsync(" + deviceNumber + "," + ack + "," + onCompleted + ")");
        AckCallAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.ackCallAsync(context, deviceNumber, ack, new AckCallCompleted() {
                @Override
                public void onAckCallCompleted(Object sender, AckCallAsyncCompletedEventArgs data) {
                    // The error is handled before the caller's callback runs, so that callback
                    // already sees whatever session and connection state analyseError left.
                    if (data != null && data.getError() != null) {
                        analyseError(data.getError());
                    }
                    if (onCompleted != null) onCompleted.onAckCallCompleted(this, data);
                }
            }, state);
        }
        Log.debug("<-ackCallAsync return " + task);
        return task;
    }

    /**
     * Returns null both when there is no AlertClient and when an earlier open has not completed,
     * so callers must treat null as not started. The flag is set before the request is built, so a
     * second call made in between is refused.
     */
    public OpenSessionAsyncTask openSessionAsync(Context context, String userName, String password, String culture, final OpenSessionCompleted onCompleted, Object userState)
    {
        // The password itself never reaches the log; it is written as ***.
        Log.debug("->openSessionAsync(" + userName + "," + "***" + "," + culture + "," + onCompleted + "," + userState + ")");
        OpenSessionAsyncTask task = null;
        if(_alertClient!=null && !_isLogging){
            _isLogging = true;
            task = _alertClient.openSessionAsync(context, userName, password, culture, new OpenSessionCompleted() {
                @Override
                public void onOpenSessionCompleted(Object sender, OpenSessionAsyncCompletedEventArgs data) {
                    Log.debug("->onOpenSessionCompleted(" + sender + "," + data + ")");
                    // On error, analyseError clears any previous session and the in-flight flag
                    // before the session check below runs.
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    // A returned session replaces the stored id and restarts the countdown; an
                    // older countdown is cancelled first so it cannot close the new session.
                    if(data!= null && data.getSession()!=null){
                        if (_sessionTimeoutTimer != null) {
                            _sessionTimeoutTimer.cancel();
                            _sessionTimeoutTimer = null;
                        }
                        _sessionId = data.getSession().getId();
                        // The timeout is in seconds and converted to milliseconds with a
                        // one-second tick. Example: timeout 300 gives a 300000 ms countdown that
                        // calls closeSessionAsync five minutes later; a timeout of 0 or less
                        // starts no countdown, so the session lasts until closed or ended by an
                        // error.
                        int timeout = data.getSession().getTimeout();
                        if(timeout > 0){
                            _sessionTimeoutTimer = new SessionTimeoutTimer(timeout * 1000, 1000);
                            _sessionTimeoutTimer.start();
                        }
                    }
                    // Here the sender given to the caller is the Server itself. The caller runs
                    // before _isLogging is cleared, so calling openSessionAsync again from inside
                    // this callback returns null unless an error already cleared the flag.
                    if(onCompleted!=null)
                        onCompleted.onOpenSessionCompleted(Server.this, data);

                    _isLogging = false;
                    Log.debug("<-onOpenSessionCompleted");
                }
            }, userState);
        }
        Log.debug("<-openSessionAsync return " + task);
        return task;
    }

    /**
     * Sends the current _sessionId, which is 0 if no session is open. The local session is cleared
     * whatever the outcome, since the success branch calls cancelSession and every analyseError
     * branch does too. The returned task is not started by this method; the timer and uninitialize
     * call execute() on it.
     */
    public CloseSessionAsyncTask closeSessionAsync(Context context, final CloseSessionCompleted onCompleted, Object userState)
    {
        Log.debug("->closeSessionAsync()");
        CloseSessionAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.closeSessionAsync(context, _sessionId, new CloseSessionCompleted() {
                @Override
                public void onCloseSessionCompleted(Object sender, CloseSessionAsyncCompletedEventArgs data) {
                    if(data !=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    else
                    {
                        // A null data object also lands here and ends the session.
                        cancelSession();
                    }
                    if(onCompleted!=null)
                        onCompleted.onCloseSessionCompleted(this, data);
                }
            }, userState);
        }
        Log.debug("<-closeSessionAsync return " + task);
        return task;
    }

    /**
     * Does not send _sessionId, so it runs without an open session. The started callback is passed
     * straight through; only completion errors reach analyseError, which can still end a session
     * that was open.
     */
    public CreateAlarmAsyncTask createAlarm(Context context, String tagName, AlarmType type, Location location, Calendar time, final CreateAlarmCompleted onCompleted, Object userState)
    {
        Log.debug("->createAlarm(" + tagName + "," + type + "," + location + "," + time + "," + onCompleted + "," + userState + ")");
        CreateAlarmAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.createAlarmAsync(context, tagName, type, location, time, new CreateAlarmCompleted() {
                @Override
                public void onCreateAlarmStarted(Object sender, AlarmType alarmType) {
                    if(onCompleted!=null)
                        onCompleted.onCreateAlarmStarted(this, alarmType);
                }

                @Override
                public void onCreateAlarmCompleted(Object sender, CreateAlarmAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onCreateAlarmCompleted(this, data);
                }

                }, userState);
        }
        Log.debug("<-createAlarm return " + task);
        return task;
    }

    /**
     * Same flow as createAlarm, with an extra XML string passed unchanged to the client.
     */
    public CreateAlarmExAsyncTask createAlarmEx(Context context, String tagName, AlarmType type, Location location, Calendar time, String extraXml, final CreateAlarmCompleted onCompleted, Object userState)
    {
        Log.debug("->createAlarmEx(" + tagName + "," + type + "," + location + "," + time + "," + extraXml + "," + onCompleted + "," + userState + ")");
        CreateAlarmExAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.createAlarmExAsync(context, tagName, type, location, time, extraXml, new CreateAlarmCompleted() {
                @Override
                public void onCreateAlarmStarted(Object sender, AlarmType alarmType) {
                    if(onCompleted!=null)
                        onCompleted.onCreateAlarmStarted(this, alarmType);
                }

                @Override
                public void onCreateAlarmCompleted(Object sender, CreateAlarmAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onCreateAlarmCompleted(this, data);
                }
            }, userState);
        }
        Log.debug("<-createAlarmEx return " + task);
        return task;
    }

    /**
     * Like createAlarm, it sends no session id and forwards both the started and the completed
     * callback.
     */
    public ResetAlarmAsyncTask resetAlarm(Context context, String tagName, AlarmType type, Calendar time, final ResetAlarmCompleted onCompleted, Object userState)
    {
        Log.debug("->resetAlarm(" + tagName + "," + type + "," + time + "," + onCompleted + "," + userState + ")");
        ResetAlarmAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.resetAlarmAsync(context, tagName, type, time, new ResetAlarmCompleted() {
                @Override
                public void onResetAlarmStarted(Object sender, AlarmType alarmType) {
                    if(onCompleted!=null)
                        onCompleted.onResetAlarmStarted(this, alarmType);
                }

                @Override
                public void onResetAlarmCompleted(Object sender, ResetAlarmAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onResetAlarmCompleted(this, data);
                }
                }, userState);
        }
        Log.debug("<-resetAlarm return " + task);
        return task;
    }

    /**
     * Sends the _sessionId read at call time; with no open session it sends 0, and any error the
     * server returns clears local session state through analyseError.
     */
    public GetAlarmAsyncTask getAlarmAsync(Context context, int alarmId, final GetAlarmCompleted onCompleted, Object userState)
    {
        GetAlarmAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.getAlarmAsync(context, _sessionId, alarmId, new GetAlarmCompleted() {
                @Override
                public void onGetAlarmCompleted(Object sender, GetAlarmAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null){
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onGetAlarmCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * includeMasked is passed through unchanged; the list itself arrives in the completion data.
     */
    public GetAlarmListAsyncTask getAlarmListAsync(Context context, boolean includeMasked, final GetAlarmListCompleted onCompleted, Object userState)
    {
        GetAlarmListAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.getAlarmListAsync(context, _sessionId, includeMasked, new GetAlarmListCompleted() {
                @Override
                public void onGetAlarmListCompleted(Object sender, GetAlarmListAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null){
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onGetAlarmListCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * Acknowledges one alarm by id under the current session; a failure ends the local session
     * like any other request.
     */
    public AckAlarmAsyncTask ackAlarmAsync(Context context, int alarmId, final AckAlarmCompleted onCompleted, Object userState)
    {
        AckAlarmAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.ackAlarmAsync(context, _sessionId, alarmId, new AckAlarmCompleted() {
                @Override
                public void onAckAlarmCompleted(Object sender, AckAlarmAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null){
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onAckAlarmCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * Acknowledges several alarms in one request; the id list is passed as given, and a single
     * error for the whole request ends the local session.
     */
    public AckAlarmListAsyncTask ackAlarmListAsync(Context context, List<Integer> alarmIds, final AckAlarmListCompleted onCompleted, Object userState)
    {
        AckAlarmListAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.ackAlarmListAsync(context, _sessionId, alarmIds, new AckAlarmListCompleted() {
                @Override
                public void onAckAlarmListCompleted(Object sender, AckAlarmListAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null){
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onAckAlarmListCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * Sends comment, new state and expected end time for one alarm together in one request.
     */
    public SetAlarmAsyncTask setAlarm(Context context, int alarmId, String comment, AlarmState alarmState, Calendar expectedEndTime, final SetAlarmCompleted onCompleted, Object userState)
    {
        SetAlarmAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.setAlarmAsync(context, _sessionId, alarmId, comment, alarmState, expectedEndTime, new SetAlarmCompleted() {
                @Override
                public void onSetAlarmCompleted(Object sender, SetAlarmAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onSetAlarmCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * masked chooses between masking and unmasking the given alarm.
     */
    public MaskAlarmAsyncTask maskAlarmAsync(Context context, int alarmId, boolean masked, final MaskAlarmCompleted onCompleted, Object userState)
    {
        MaskAlarmAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.maskAlarmAsync(context, _sessionId, alarmId, masked, new MaskAlarmCompleted() {
                @Override
                public void onMaskAlarmCompleted(Object sender, MaskAlarmAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onMaskAlarmCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * Keys are alarm ids and values the mask flag wanted for each, so one request can mask some
     * alarms and unmask others.
     */
    public MaskAlarmListAsyncTask maskAlarmListAsync(Context context, HashMap<Integer, Boolean> alarmIds, final MaskAlarmListCompleted onCompleted, Object userState)
    {
        MaskAlarmListAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.maskAlarmListAsync(context, _sessionId, alarmIds, new MaskAlarmListCompleted() {
                @Override
                public void onMaskAlarmListCompleted(Object sender, MaskAlarmListAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onMaskAlarmListCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * Attaches a comment to one alarm under the current session.
     */
    public CommentAlarmAsyncTask commentAlarmAsync(Context context, int alarmId, String comment, final CommentAlarmCompleted onCompleted, Object userState)
    {
        CommentAlarmAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.commentAlarmAsync(context, _sessionId, alarmId, comment, new CommentAlarmCompleted() {
                @Override
                public void onCommentAlarmCompleted(Object sender, CommentAlarmAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onCommentAlarmCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * Every filter, date range and sort argument passes through unchanged; this wrapper adds only
     * _sessionId and the error handling.
     */
    public GetAlarmHistoryListAsyncTask getAlarmHistoryListAsync(Context context, int sourceId, int priority, int maskState, int alarmState, int alarmType, int ackState, int typePlanning, Calendar startDate, Calendar endDate, String orderColumn, String orderDirection, final GetAlarmHistoryListCompleted onCompleted, Object userState)
    {
        GetAlarmHistoryListAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.getAlarmHistoryListAsync(context, _sessionId, sourceId, priority, maskState, alarmState, alarmType, ackState, typePlanning, startDate, endDate, orderColumn, orderDirection, new GetAlarmHistoryListCompleted() {
                @Override
                public void onGetAlarmHistoryListCompleted(Object sender, GetAlarmHistoryListAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onGetAlarmHistoryListCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * Lists the tag groups below parentGroupId under the current session.
     */
    public GetTagGroupListFromParentAsyncTask getTagGroupListFromParentAsync(Context context, int parentGroupId, final GetTagGroupListCompleted onCompleted, Object userState)
    {
        GetTagGroupListFromParentAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.getTagGroupListFromParentAsync(context, _sessionId, parentGroupId, new GetTagGroupListCompleted() {
                @Override
                public void onGetTagGroupListCompleted(Object sender, GetTagGroupListAsyncCompletedEventArgs data) {
                    if (data != null && data.getError() != null) {
                        analyseError(data.getError());
                    }
                    if (onCompleted != null)
                        onCompleted.onGetTagGroupListCompleted(this, data);
                }

            }, userState);
        }
        return task;
    }

    /**
     * Lists the tags of one group; the task type returned is GetTagListForTagGroupAsyncTask.
     */
    public GetTagListForTagGroupAsyncTask getTagListAsync(Context context, int tagGroupId, final GetTagListCompleted onCompleted, Object userState)
    {
        GetTagListForTagGroupAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.getTagListAsync(context, _sessionId, tagGroupId, new GetTagListCompleted() {
                @Override
                public void onGetTagListCompleted(Object sender, GetTagListAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onGetTagListCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * Shares its completion interface with setTagValueListAsync, so one handler can serve both
     * reads and writes of tag values.
     */
    public GetTagValueListAsyncTask getTagValueListAsync(Context context, ArrayList<Integer> tagIds, final GetOrSetTagValueListCompleted onCompleted, Object userState)
    {
        GetTagValueListAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.getTagValueListAsync(context, _sessionId, tagIds, new GetOrSetTagValueListCompleted() {
                @Override
                public void onGetOrSetTagValueListCompleted(Object sender, GetOrSetTagValueListAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onGetOrSetTagValueListCompleted(this, data);
                }
                }, userState);
        }
        return task;
    }

    /**
     * Keys are tag ids and values the text to write; completion uses the same interface as
     * reading.
     */
    public SetTagValueListAsyncTask setTagValueListAsync(Context context, Map<Integer, String> tagValues, final GetOrSetTagValueListCompleted onCompleted, Object userState)
    {
        SetTagValueListAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.setTagValueListAsync(context, _sessionId, tagValues, new GetOrSetTagValueListCompleted() {
                @Override
                public void onGetOrSetTagValueListCompleted(Object sender, GetOrSetTagValueListAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onGetOrSetTagValueListCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * Takes no arguments beyond the session; the available statuses arrive in the completion data.
     */
    public GetUserStatusListAsyncTask getUserStatusListAsync(Context context, final GetUserStatusListCompleted onCompleted, Object userState)
    {
        GetUserStatusListAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.getUserStatusListAsync(context, _sessionId, new GetUserStatusListCompleted() {

                @Override
                public void onGetUserStatusListCompleted(Object sender, GetUserStatusListAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onGetUserStatusListCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * getUserStatusAsync and setUserStatusAsync share GetOrSetUserStatusCompleted; the set variant
     * adds the status id to apply.
     */
    public GetUserStatusAsyncTask getUserStatusAsync(Context context, final GetOrSetUserStatusCompleted onCompleted, Object userState)
    {
        GetUserStatusAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.getUserStatusAsync(context, _sessionId, new GetOrSetUserStatusCompleted() {
                @Override
                public void onGetOrSetUserStatusCompleted(Object sender, GetOrSetUserStatusAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onGetOrSetUserStatusCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * Applies userStatusId under the current session; an error ends the local session before the
     * caller hears of it.
     */
    public SetUserStatusAsyncTask setUserStatusAsync(Context context, int userStatusId, final GetOrSetUserStatusCompleted onCompleted, Object userState)
    {
        SetUserStatusAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.setUserStatusAsync(context, _sessionId, userStatusId, new GetOrSetUserStatusCompleted() {
                @Override
                public void onGetOrSetUserStatusCompleted(Object sender, GetOrSetUserStatusAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onGetOrSetUserStatusCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * Lists patrols for the current session.
     */
    public GetPatrolListAsyncTask getPatrolListAsync(Context context, final GetPatrolListCompleted onCompleted, Object userState)
    {
        GetPatrolListAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.getPatrolListAsync(context, _sessionId, new GetPatrolListCompleted() {
                @Override
                public void onGetPatrolListCompleted(Object sender, GetPatrolListAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onGetPatrolListCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * Fetches one patrol by idPatrol under the current session.
     */
    public GetPatrolAsyncTask getPatrolAsync(Context context, int idPatrol, final GetPatrolCompleted onCompleted, Object userState)
    {
        GetPatrolAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.getPatrolAsync(context, _sessionId, idPatrol, new GetPatrolCompleted() {
                @Override
                public void onGetPatrolCompleted(Object sender, GetPatrolAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onGetPatrolCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * Sends the whole list of command strings in one request; an error ends the local session just
     * as with a single command.
     */
    public ExecuteCommandListAsyncTask executeCommandList(Context context, List<String> commands, final ExecuteCommandListCompleted onCompleted, Object userState)
    {
        ExecuteCommandListAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.executeCommandList(context, _sessionId, commands, new ExecuteCommandListCompleted() {
                @Override
                public void onExecuteCommandListCompleted(Object sender, ExecuteCommandListAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onExecuteCommandListCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }

    /**
     * Sends one command string under the current session.
     */
    public ExecuteCommandAsyncTask executeCommand(Context context, String command, final ExecuteCommandCompleted onCompleted, Object userState)
    {
        ExecuteCommandAsyncTask task = null;
        if(_alertClient!=null){
            task = _alertClient.executeCommandAsync(context, _sessionId, command, new ExecuteCommandCompleted() {
                @Override
                public void onExecuteCommandCompleted(Object sender, ExecuteCommandAsyncCompletedEventArgs data) {
                    if(data!=null && data.getError()!=null) {
                        analyseError(data.getError());
                    }
                    if(onCompleted!=null)
                        onCompleted.onExecuteCommandCompleted(this, data);
                }
            }, userState);
        }
        return task;
    }


    /**
     * Address and port come from the client, so they show an empty string and 0 without one;
     * IsConnected prints the raw Boolean, which reads null before the first state change.
     */
    @Override
    public String toString()
    {
        return "{" +
                "Id" + ":" + _id + ", " +
                "SiteId" + ":" + _siteId + ", " +
                "Name" + ":" + _name + ", " +
                "IsDefault" + ":" + _isDefault + ", " +
                "Type" + ":" + _type + ", " +
                "Address" + ":" + getAddress() + ", " +
                "Port" + ":" + getPort() + ", " +
                "IsConnected" + ":" + _isConnected +
                "}";
    }

    public RegisterDeviceAsyncTask registerDeviceAsync(Context context, final RegisterDeviceCompleted onCompleted, Object userState)
    {
        return null;
    }
}
