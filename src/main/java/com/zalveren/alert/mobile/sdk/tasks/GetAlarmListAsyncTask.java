/*
 * Retrieves the alarm list for a session in the background and reports it to a
 * GetAlarmListCompleted listener. doInBackground calls AlertClient.getAlarmList with the stored
 * session id and inactive-mask flag. It turns either the list or the caught exception into one
 * event-args object, and onPostExecute passes that object to the listener on the UI thread.
 * Cancelling clears the listener reference.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.events.GetAlarmListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlarmListCompleted;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetAlarmListAsyncTask extends BaseAsyncTask<Void, Integer, GetAlarmListAsyncCompletedEventArgs> {

    private static final Logger Log = LogManager.getLogger(GetAlarmListAsyncTask.class.getName());

    private final AlertClient _alertClient;

    private final int _sessionId;
    /**
     * Forwarded unchanged to getAlarmList as its second argument, so its effect on the list is
     * decided there.
     */
    private final boolean _inactiveMasked;

    /**
     * Left non-final so that onCancelled can null it.
     */
    private GetAlarmListCompleted _getAlarmListCompleted;

    private final Object _asyncState;

    public GetAlarmListAsyncTask(Context context, AlertClient alertClient, int sessionId, boolean inactiveMasked,
                                 GetAlarmListCompleted getAlarmListCompleted, Object asyncState) {

        super(context);
        this._alertClient = alertClient;
        this._sessionId = sessionId;
        this._inactiveMasked = inactiveMasked;
        this._getAlarmListCompleted = getAlarmListCompleted;
        this._asyncState = asyncState;

    }

    @Override
    protected GetAlarmListAsyncCompletedEventArgs doInBackground(Void... arg0) {
        Log.debug("->doInBackground()");
        GetAlarmListAsyncCompletedEventArgs result;
        try {
            // Progress is reported in two fixed steps, 50 before the request and 100 in the
            // finally block, with no value in between.
            publishProgress(50);
            List<Alarm> alarmList = _alertClient.getAlarmList(_sessionId, _inactiveMasked);
            result = new GetAlarmListAsyncCompletedEventArgs(alarmList, null, false, _asyncState);
        } catch (Exception e) {
            Log.error(e);
            // Any Exception becomes a result with a null list and the exception set. onPostExecute
            // still receives a result, so the listener learns of the failure.
            result = new GetAlarmListAsyncCompletedEventArgs(null, e, false, _asyncState);
        } finally {
            publishProgress(100);
        }

        Log.debug("<-doInBackground return " + result);
        return result;
    }

    @Override
    protected void onPostExecute(GetAlarmListAsyncCompletedEventArgs getAlarmListAsyncCompletedEventArgs) {
        Log.debug("->onPostExecute(" + getAlarmListAsyncCompletedEventArgs + ")");
        super.onPostExecute(getAlarmListAsyncCompletedEventArgs);
        if (_getAlarmListCompleted != null) {
            _getAlarmListCompleted.onGetAlarmListCompleted(this, getAlarmListAsyncCompletedEventArgs);
        }
        Log.debug("<-onPostExecute");
    }

    @Override
    protected void onCancelled() {
        _getAlarmListCompleted = null;
        super.onCancelled();
    }
}
