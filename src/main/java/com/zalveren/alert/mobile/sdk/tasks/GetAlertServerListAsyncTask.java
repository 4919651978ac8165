/*
 * Asks AlertClientWeb, in the background, for the list of alert server strings tied to a device
 * number, and delivers it to a GetAlertServerListCompleted listener. Unlike the session-based
 * tasks, it needs no session id, only the device number. doInBackground wraps either the returned
 * list or the caught exception in a single event-args object. onPostExecute then hands that object
 * to the listener on the UI thread, unless cancellation has cleared the listener.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClientWeb;
import com.zalveren.alert.mobile.sdk.events.GetAlertServerListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlertServerListCompleted;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetAlertServerListAsyncTask extends BaseAsyncTask<Void, Integer, GetAlertServerListAsyncCompletedEventArgs> {

    private static final Logger Log = LogManager.getLogger(GetAlertServerListAsyncTask.class.getName());

    private final AlertClientWeb _alertClient;
    /**
     * This is the only query input, and it is passed as is, so a null or empty value reaches
     * getAlertServerList unchanged.
     */
    private final String _deviceNumber;

    private GetAlertServerListCompleted _onCompleted;

    private final Object _asyncState;

    public GetAlertServerListAsyncTask(Context context, AlertClientWeb alertClientWeb, String deviceNumber, GetAlertServerListCompleted onCompleted, Object asyncState) {
        super(context);

        this._alertClient = alertClientWeb;
        this._deviceNumber = deviceNumber;
        this._onCompleted = onCompleted;
        this._asyncState = asyncState;
    }

    @Override
    protected GetAlertServerListAsyncCompletedEventArgs doInBackground(Void... params) {
        Log.debug("->doInBackground()");
        GetAlertServerListAsyncCompletedEventArgs result;
        try {
            publishProgress(50);
            // The list is whatever the client returns, and it is neither copied nor checked for
            // null here.
            List<String> alertServerList = _alertClient.getAlertServerList(_deviceNumber);
            result = new GetAlertServerListAsyncCompletedEventArgs(alertServerList, null, false, _asyncState);
        } catch (Exception e) {
            Log.error(e);
            result = new GetAlertServerListAsyncCompletedEventArgs(null, e, false, _asyncState);
        } finally {
            publishProgress(100);
        }
        Log.debug("<-doInBackground return " + result );
        return result;
    }

    @Override
    protected void onPostExecute(GetAlertServerListAsyncCompletedEventArgs getAlertServerListAsyncCompletedEventArgs) {
        Log.debug("->onPostExecute(" + getAlertServerListAsyncCompletedEventArgs + ")");
        super.onPostExecute(getAlertServerListAsyncCompletedEventArgs);

        if (_onCompleted != null) {
            _onCompleted.onGetServerListCompleted(this, getAlertServerListAsyncCompletedEventArgs);
        }
        Log.debug("<-onPostExecute");
    }

    @Override
    protected void onCancelled() {
        // Once the listener is cleared, the null check in onPostExecute skips the callback for a
        // cancelled task.
        _onCompleted = null;
        super.onCancelled();
    }
}
