/*
 * Looks up a session's user status as an int in the task's background step and reports it to a
 * listener on completion. The constructor only stores its arguments. doInBackground calls
 * getUserStatusFromUser with the session id. It wraps the status, or the caught exception,
 * together with the caller's state in a GetOrSetUserStatusAsyncCompletedEventArgs, which
 * onPostExecute forwards to the listener.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.events.GetOrSetUserStatusAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetOrSetUserStatusCompleted;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Async Task for getUserStatusFromUser(int)
 */
public class GetUserStatusAsyncTask extends BaseAsyncTask<Void, Integer, GetOrSetUserStatusAsyncCompletedEventArgs> {
    private static final Logger Log = LogManager.getLogger(GetUserStatusAsyncTask.class.getName());

    private final AlertClient _alertClient;
    private final int _sessionId;
    /**
     * Optional; with a null listener the outcome is logged on failure and otherwise dropped.
     */
    private final GetOrSetUserStatusCompleted _getOrSetUserStatusCompleted;
    private final Object _asyncState;

    public GetUserStatusAsyncTask(final Context context,
                                  final AlertClient alertClient,
                                  final int sessionId,
                                  final GetOrSetUserStatusCompleted getOrSetUserStatusCompleted,
                                  final Object asyncState) {
        super(context);
        this._alertClient = alertClient;
        this._sessionId = sessionId;
        this._getOrSetUserStatusCompleted = getOrSetUserStatusCompleted;
        this._asyncState = asyncState;
    }

    @Override
    protected GetOrSetUserStatusAsyncCompletedEventArgs doInBackground(final Void... voids) {
        GetOrSetUserStatusAsyncCompletedEventArgs args;
        try {
            int userStatus = this._alertClient.getUserStatusFromUser(this._sessionId);
            args = new GetOrSetUserStatusAsyncCompletedEventArgs(userStatus, null, false /* cancelled */, this._asyncState);
        } catch (Exception e) {
            Log.error(e);
            // A failure carries status 0 together with the exception. Since 0 is also an ordinary
            // int the client call could return, listeners must test the error, not the status, to
            // tell the two cases apart.
            args = new GetOrSetUserStatusAsyncCompletedEventArgs(0 /* userStatus */, e, false /* cancelled */, this._asyncState);
        }
        return args;
    }

    @Override
    protected void onPostExecute(final GetOrSetUserStatusAsyncCompletedEventArgs args) {
        super.onPostExecute(args);

        // raise the event completed in 'onPostExecute' which is going to be run on the UI thread
        // pass in this Async Task instance, so that the subscriber can determine which task has actually called the callback
        if (this._getOrSetUserStatusCompleted != null) {
            this._getOrSetUserStatusCompleted.onGetOrSetUserStatusCompleted(this, args);
        }
    }
}
