/*
 * Sets a user status for a session through AlertClient as a background task and reports the
 * outcome to an optional listener. doInBackground turns success, a refused change or any thrown
 * exception into one event-args object. onPostExecute runs the base class's step and then passes
 * that object to the listener. The caller's async state travels unchanged into the args.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.events.GetOrSetUserStatusAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetOrSetUserStatusCompleted;

import java.io.InvalidObjectException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SetUserStatusAsyncTask extends BaseAsyncTask<Void, Integer, GetOrSetUserStatusAsyncCompletedEventArgs> {

    // region --------------------------------------------------------- Class Members

    private static final Logger Log = LogManager.getLogger(SetUserStatusAsyncTask.class.getName());

    // endregion --------------------------------------------------------- Class Members


    // region --------------------------------------------------------- Members

    private final AlertClient _alertClient;
    private final int _sessionId;
    /**
     * Status id to apply; on success it is also the status id reported in the args.
     */
    private final int _userStatusId;
    private final GetOrSetUserStatusCompleted _getOrSetUserStatusCompleted;
    private final Object _asyncState;

    // endregion --------------------------------------------------------- Members


    // region --------------------------------------------------------- Methods

    /**
     * Initializes a new instance of a SetUserStatusAsyncTask.
     */
    public SetUserStatusAsyncTask(Context context, AlertClient alertClient, int sessionId, int userStatusId, GetOrSetUserStatusCompleted getOrSetUserStatusCompleted, Object asyncState) {
        super(context);
        _alertClient = alertClient;
        _sessionId = sessionId;
        _userStatusId = userStatusId;
        _getOrSetUserStatusCompleted = getOrSetUserStatusCompleted;
        _asyncState = asyncState;
    }

    @Override
    protected GetOrSetUserStatusAsyncCompletedEventArgs doInBackground(Void... params) {
        GetOrSetUserStatusAsyncCompletedEventArgs args;
        try {
            // setUserStatusToUser reports success as a boolean. A false result is turned into an
            // InvalidObjectException, which the catch below handles like any thrown error, so both
            // kinds of failure produce the same args.
            if(_alertClient.setUserStatusToUser(_sessionId, _userStatusId)) {
                // The client call returns only a boolean, so the requested id itself is reported
                // as the new status.
                args = new GetOrSetUserStatusAsyncCompletedEventArgs(_userStatusId, null, false, _asyncState);
            } else {
                throw new InvalidObjectException("Impossible to set user status.");
            }
        } catch (Exception ex) {
            Log.error(ex);
            // Failure args carry status id 0 together with the error. For example, a false from
            // the client yields status 0 and an InvalidObjectException with the message above.
            args = new GetOrSetUserStatusAsyncCompletedEventArgs(0, ex, false, _asyncState);
        }

        return args;
    }

    @Override
    protected void onPostExecute(GetOrSetUserStatusAsyncCompletedEventArgs asyncCompletedEventArgs) {
        super.onPostExecute(asyncCompletedEventArgs);

        // With no listener the result is dropped, and a failure is visible only through the log
        // entry made in doInBackground.
        if (_getOrSetUserStatusCompleted != null) {
            _getOrSetUserStatusCompleted.onGetOrSetUserStatusCompleted(this, asyncCompletedEventArgs);
        }
    }

    // endregion --------------------------------------------------------- Methods
}
