/*
 * Fetches a single patrol by session and patrol id in the background and reports it to a
 * GetPatrolCompleted listener. doInBackground calls AlertClient.getPatrol and wraps either the
 * patrol or the caught exception in one event-args object, and onPostExecute passes that object on
 * from the UI thread. Unlike the alarm tasks, it publishes no progress.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.entities.Patrol;
import com.zalveren.alert.mobile.sdk.events.GetPatrolAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetPatrolCompleted;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetPatrolAsyncTask extends BaseAsyncTask<Void, Integer, GetPatrolAsyncCompletedEventArgs> {

    private static final Logger Log = LogManager.getLogger(GetPatrolAsyncTask.class.getName());

    private final AlertClient _alertClient;
    private final int _sessionId;
    private final int _patrolId;
    private final GetPatrolCompleted _getPatrolCompleted;

    private final Object _asyncState;

    public GetPatrolAsyncTask(Context context, AlertClient alertClient, int sessionId, int patrolId, GetPatrolCompleted getPatrolCompleted, Object asyncState) {
        super(context);

        this._alertClient = alertClient;
        this._sessionId = sessionId;
        this._getPatrolCompleted = getPatrolCompleted;
        this._asyncState = asyncState;
        this._patrolId = patrolId;
    }

    @Override
    protected GetPatrolAsyncCompletedEventArgs doInBackground(Void... params) {
        // Assigned on exactly one path, try or catch, before the single return.
        GetPatrolAsyncCompletedEventArgs result;
        try {
            Patrol patrol = _alertClient.getPatrol(_sessionId, _patrolId);
            result = new GetPatrolAsyncCompletedEventArgs(patrol, null, false, _asyncState);
        } catch (Exception e) {
            Log.error(e);
            // A failure yields a null patrol with the exception attached, so the listener has to
            // check the error before using the patrol.
            result = new GetPatrolAsyncCompletedEventArgs(null, e, false, _asyncState);
        }
        return result;
    }

    @Override
    protected void onPostExecute(GetPatrolAsyncCompletedEventArgs getPatrolAsyncCompletedEventArgs) {
        super.onPostExecute(getPatrolAsyncCompletedEventArgs);

        // Skipped entirely when no listener was passed to the constructor.
        if (_getPatrolCompleted != null) {
            _getPatrolCompleted.onGetPatrolCompleted(this, getPatrolAsyncCompletedEventArgs);
        }

    }
}
