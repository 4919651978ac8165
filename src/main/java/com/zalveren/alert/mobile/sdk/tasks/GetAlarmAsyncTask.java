/*
 * Fetches one alarm by session and alarm id off the UI thread and hands the outcome to a
 * GetAlarmCompleted listener. doInBackground calls AlertClient.getAlarm and wraps either the alarm
 * or the caught exception in one event-args object. onPostExecute then passes that object to the
 * listener on the UI thread, so callers look in the args for an error instead of catching it.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.events.GetAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlarmCompleted;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AsyncTask để lấy 1 Alarm.
 */
public class GetAlarmAsyncTask extends BaseAsyncTask<Void, Integer, GetAlarmAsyncCompletedEventArgs> {

    private static final Logger Log = LogManager.getLogger(GetAlarmAsyncTask.class.getName());

    private final AlertClient _alertClient;
    private final int _sessionId;
    private final int _alarmId;
    private final GetAlarmCompleted _getAlarmCompleted;

    /**
     * Caller value passed unchanged into every result, so the listener can match a completion to
     * the request that started it.
     */
    private final Object _asyncState;

    public GetAlarmAsyncTask(Context context, AlertClient alertClient, int sessionId, int alarmId, GetAlarmCompleted getAlarmCompleted, Object asyncState) {
        super(context);

        this._alertClient = alertClient;
        this._sessionId = sessionId;
        this._alarmId = alarmId;
        this._getAlarmCompleted = getAlarmCompleted;
        this._asyncState = asyncState;
    }

    @Override
    protected GetAlarmAsyncCompletedEventArgs doInBackground(Void... voids) {
        try {
            publishProgress(50);
            Alarm result = _alertClient.getAlarm(_sessionId, _alarmId);
            return new GetAlarmAsyncCompletedEventArgs(result, null, false, _asyncState);
        } catch (Exception e) {
            Log.error(e);
            return new GetAlarmAsyncCompletedEventArgs(null, e, false, _asyncState);
        } finally {
            // Runs after either return, so progress reaches 100 on success and failure alike.
            publishProgress(100);
        }
    }

    @Override
    protected void onPostExecute(GetAlarmAsyncCompletedEventArgs getAlarmAsyncCompletedEventArgs) {
        super.onPostExecute(getAlarmAsyncCompletedEventArgs);
        if (_getAlarmCompleted != null) {
            _getAlarmCompleted.onGetAlarmCompleted(this, getAlarmAsyncCompletedEventArgs);
        }
    }
}
