/*
 * Registers a device number with a device token through the client in the task's background step
 * and reports the boolean outcome to a listener. doInBackground wraps the result, or false plus
 * the caught exception, in a RegisterDeviceAsyncCompletedEventArgs. onPostExecute passes that
 * object with this task to the listener.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.events.RegisterDeviceAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.RegisterDeviceCompleted;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  Async Task for registerDevice(String, String)
 */
public class RegisterDeviceAsyncTask  extends BaseAsyncTask<Void, Integer, RegisterDeviceAsyncCompletedEventArgs> {
    private static final Logger Log = LogManager.getLogger(RegisterDeviceAsyncTask.class.getName());

    private final AlertClient _alertClient;
    private final String _deviceNumber;
    private final String _deviceToken;
    /**
     * Optional; when it is null, the outcome is discarded after onPostExecute.
     */
    private final RegisterDeviceCompleted _registerDeviceCompleted;
    private final Object _asyncState;

    public RegisterDeviceAsyncTask(final Context context,
                                    final AlertClient alertClient,
                                    final String deviceNumber,
                                    final String deviceToken,
                                    final RegisterDeviceCompleted registerDeviceCompleted,
                                    final Object state) {
        super(context);
        this._alertClient = alertClient;
        this._deviceNumber = deviceNumber;
        this._deviceToken = deviceToken;
        this._registerDeviceCompleted = registerDeviceCompleted;
        this._asyncState = state;
    }

    @Override
    protected RegisterDeviceAsyncCompletedEventArgs doInBackground(final Void... voids) {
        RegisterDeviceAsyncCompletedEventArgs args;
        try {
            boolean result = this._alertClient.registerDevice(this._deviceNumber, this._deviceToken);
            args = new RegisterDeviceAsyncCompletedEventArgs(result, null, false /* cancelled */, this._asyncState);
        } catch (Exception e) {
            // Failures here are logged at warn level, unlike the error level used by the other
            // tasks.
            Log.warn(e);
            // A thrown exception produces result false with the exception attached. A false result
            // alone therefore does not say whether the client returned false or the call failed,
            // so listeners must check the error.
            args = new RegisterDeviceAsyncCompletedEventArgs(false, e, false /* cancelled */, this._asyncState);
        }

        return args;
    }

    @Override
    protected void onPostExecute(final RegisterDeviceAsyncCompletedEventArgs args) {
        super.onPostExecute(args);

        // throw the event in 'onPostExecute' which is going to run on the UI thread
        // pass in this Async Task instance, so that the subscriber can determine which task has actually called the callback
        if (this._registerDeviceCompleted != null) {
            this._registerDeviceCompleted.onRegisterDeviceCompleted(this, args);
        }
    }
}
