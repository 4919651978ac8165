/*
 * Loads the patrol list for a session in the background and hands it to a GetPatrolListCompleted
 * listener. The constructor stores the client, session id, listener and caller state.
 * doInBackground calls AlertClient.getPatrolList and packs either the list or the caught exception
 * into one event-args object, and onPostExecute delivers that object on the UI thread.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.entities.Patrol;
import com.zalveren.alert.mobile.sdk.events.GetPatrolListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetPatrolListCompleted;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetPatrolListAsyncTask extends BaseAsyncTask<Void, Integer, GetPatrolListAsyncCompletedEventArgs> {
    private static final Logger Log = LogManager.getLogger(GetPatrolListAsyncTask.class.getName());

    private final AlertClient _alertClient;
    private final int _sessionId;
    private final GetPatrolListCompleted _getPatrolListCompleted;

    /**
     * Caller-supplied value carried into the result unchanged, which lets one listener serve
     * several requests.
     */
    private final Object _asyncState;

    public GetPatrolListAsyncTask(Context context, AlertClient alertClient, int sessionId, GetPatrolListCompleted getPatrolListCompleted, Object asyncState) {
        super(context);

        this._alertClient = alertClient;
        this._sessionId = sessionId;
        this._getPatrolListCompleted = getPatrolListCompleted;
        this._asyncState = asyncState;
    }

    @Override
    protected GetPatrolListAsyncCompletedEventArgs doInBackground(Void... params) {
        GetPatrolListAsyncCompletedEventArgs result;
        try {
            // This task makes no publishProgress calls, so it sends no progress updates while the
            // list is fetched.
            List<Patrol> patrolList = _alertClient.getPatrolList(_sessionId);
            result = new GetPatrolListAsyncCompletedEventArgs(patrolList, null, false, _asyncState);
        } catch (Exception e) {
            Log.error(e);
            // Only Exception is caught, so an Error thrown by the client escapes doInBackground.
            result = new GetPatrolListAsyncCompletedEventArgs(null, e, false, _asyncState);
        }
        return result;
    }

    @Override
    protected void onPostExecute(GetPatrolListAsyncCompletedEventArgs getPatrolListAsyncCompletedEventArgs) {
        super.onPostExecute(getPatrolListAsyncCompletedEventArgs);

        if (_getPatrolListCompleted != null) {
            _getPatrolListCompleted.onGetPatrolListCompleted(this, getPatrolListAsyncCompletedEventArgs);
        }

    }
}
