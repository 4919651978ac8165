/*
 * Retrieves the user-status list the client returns for a session in the task's background step
 * and hands it to a listener once the task finishes. doInBackground calls getUserStatusList and
 * wraps the list or the exception, along with the caller's opaque state, in a
 * GetUserStatusListAsyncCompletedEventArgs. onPostExecute passes that object and this task to the
 * listener if one was given. No state is shared beyond the final fields set in the constructor.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.entities.UserStatus;
import com.zalveren.alert.mobile.sdk.events.GetUserStatusListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetUserStatusListCompleted;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Async Task for getUserStatusList(int)
 */
public class GetUserStatusListAsyncTask extends BaseAsyncTask<Void, Integer, GetUserStatusListAsyncCompletedEventArgs> {
    private static final Logger Log = LogManager.getLogger(GetUserStatusListAsyncTask.class.getName());

    private final AlertClient _alertClient;
    private final int _sessionId;
    private final GetUserStatusListCompleted _getUserStatusListCompleted;
    /**
     * Returned unchanged in the event so the caller can match the result to its request.
     */
    private final Object _asyncState;

    public GetUserStatusListAsyncTask(final Context context,
                                      final AlertClient alertClient,
                                      final int sessionId,
                                      final GetUserStatusListCompleted getUserStatusListCompleted,
                                      final Object asyncState) {
        super(context);
        this._alertClient = alertClient;
        this._sessionId = sessionId;
        this._getUserStatusListCompleted = getUserStatusListCompleted;
        this._asyncState = asyncState;
    }

    @Override
    protected GetUserStatusListAsyncCompletedEventArgs doInBackground(final Void... voids) {
        GetUserStatusListAsyncCompletedEventArgs args;
        try {
            // The list goes into the event object as returned. An exception from the call leaves
            // the event with a null list and the exception set, so a null list with no error only
            // occurs if the client itself returns null.
            List<UserStatus> userStatusList = this._alertClient.getUserStatusList(this._sessionId);
            args = new GetUserStatusListAsyncCompletedEventArgs(userStatusList, null, false /* cancelled */, this._asyncState);
        } catch (Exception e) {
            Log.error(e);
            args = new GetUserStatusListAsyncCompletedEventArgs(null, e, false /* cancelled */, this._asyncState);
        }
        return args;
    }

    @Override
    protected void onPostExecute(final GetUserStatusListAsyncCompletedEventArgs args) {
        super.onPostExecute(args);

        // raise the event completed in 'onPostExecute' which is going to be run on the UI thread
        // pass in this Async Task instance, so that the subscriber can determine which task has actually called the callback
        if (this._getUserStatusListCompleted != null) {
            this._getUserStatusListCompleted.onGetUserStatusListCompleted(this, args);
        }
    }
}
