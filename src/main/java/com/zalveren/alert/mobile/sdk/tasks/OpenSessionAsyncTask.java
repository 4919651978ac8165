/*
 * Opens a session from a device number, login and password in the task's background step and
 * delivers the resulting Session to a listener. doInBackground publishes progress before and after
 * the openSession call. It wraps the session, or the caught exception with a null session, in an
 * OpenSessionAsyncCompletedEventArgs. onPostExecute passes that object and this task to the
 * listener.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.entities.Session;
import com.zalveren.alert.mobile.sdk.events.OpenSessionAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.OpenSessionCompleted;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Async Task for openSession(String,String,String)
 */
public class OpenSessionAsyncTask extends BaseAsyncTask<Void, Integer, OpenSessionAsyncCompletedEventArgs> {
    private static final Logger Log = LogManager.getLogger(OpenSessionAsyncTask.class.getName());

    private final AlertClient _alertClient;
    private final String _deviceNumber;
    private final String _login;
    private final String _password;
    private final OpenSessionCompleted _openSessionCompleted;
    /**
     * Caller-supplied value placed into the event on success and failure alike.
     */
    private final Object _asyncState;

    public OpenSessionAsyncTask(final Context context,
                                final AlertClient alertClient,
                                final String deviceNumber,
                                final String login,
                                final String password,
                                final OpenSessionCompleted openSessionCompleted,
                                final Object asyncState) {
        super(context);
        this._alertClient = alertClient;
        this._deviceNumber = deviceNumber;
        this._login = login;
        this._password = password;
        this._openSessionCompleted = openSessionCompleted;
        this._asyncState = asyncState;
    }

    @Override
    protected OpenSessionAsyncCompletedEventArgs doInBackground(final Void... voids) {
        try {
            // Progress is published as 50 before the client call and as 100 in the finally block,
            // so both values are published whether the call succeeds or throws.
            publishProgress(50);

            Session session = this._alertClient.openSession(this._deviceNumber, this._login, this._password);
            OpenSessionAsyncCompletedEventArgs args = new OpenSessionAsyncCompletedEventArgs(session, null, false /* cancelled */, this._asyncState);
            return args;

        } catch (Exception e) {
            Log.error(e);
            return new OpenSessionAsyncCompletedEventArgs(null, e, false /* cancelled */, this._asyncState);
        } finally {
            // Runs after the return value has been built on either path, so 100 is published
            // before doInBackground actually returns.
            publishProgress(100);
        }
    }

    @Override
    protected void onPostExecute(final OpenSessionAsyncCompletedEventArgs args) {
        Logger Log = OpenSessionAsyncTask.Log;
        Log.debug("->onPostExecute(" + args + ")");
        super.onPostExecute(args);

        // throw the event in 'onPostExecute' which is going to run on the UI thread
        // pass in this Async Task instance, so that the subscriber can determine which task has actually called the callback
        if (this._openSessionCompleted != null) {
            this._openSessionCompleted.onOpenSessionCompleted(this, args);
        }

        Log.debug("<-onPostExecute");
    }
}
