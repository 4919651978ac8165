/*
 * Resets alarms of one type for a device number, with a timestamp, in the task's background step,
 * and notifies one listener when the task starts and when it ends. onPreExecute calls
 * onResetAlarmStarted with the alarm type before any background work. doInBackground publishes
 * progress around resetAlarm and builds a ResetAlarmAsyncCompletedEventArgs holding the type and
 * either the boolean result or the exception. onPostExecute passes that object to the same
 * listener's onResetAlarmCompleted.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmType;
import com.zalveren.alert.mobile.sdk.events.ResetAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.ResetAlarmCompleted;

import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Async Task for resetAlarm(String, AlarmType, Calendar)
 */
public class ResetAlarmAsyncTask extends BaseAsyncTask<Void, Integer, ResetAlarmAsyncCompletedEventArgs> {
    private static final Logger Log = LogManager.getLogger(ResetAlarmAsyncTask.class.getName());

    private final AlertClient _alertClient;
    private final String _deviceNumber;
    private final AlarmType _alarmType;
    private final Calendar _timeStamp;
    /**
     * Receives both the start and the completion callbacks; when it is null, neither is raised.
     */
    private final ResetAlarmCompleted _onCompleted;
    private final Object _asyncState;

    public ResetAlarmAsyncTask(final Context context,
                                final AlertClient alertClient,
                                final String deviceNumber,
                                final AlarmType alarmType,
                                final Calendar timeStamp,
                                final ResetAlarmCompleted resetAlarmCompleted,
                                final Object state) {
        super(context);
        this._alertClient = alertClient;
        this._deviceNumber = deviceNumber;
        this._alarmType = alarmType;
        this._timeStamp = timeStamp;
        this._onCompleted = resetAlarmCompleted;
        this._asyncState = state;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs before doInBackground, so for a task that completes, the start callback precedes
        // the completion callback.
        if (this._onCompleted != null) {
            this._onCompleted.onResetAlarmStarted(this, this._alarmType);
        }
    }

    @Override
    protected ResetAlarmAsyncCompletedEventArgs doInBackground(final Void... voids) {
        try {
            publishProgress(50);

            boolean result = this._alertClient.resetAlarm(this._deviceNumber, this._alarmType, this._timeStamp);
            // The alarm type is echoed into the event on both paths, so a listener handling
            // several resets can tell which one finished.
            ResetAlarmAsyncCompletedEventArgs args = new ResetAlarmAsyncCompletedEventArgs(this._alarmType, result, null, false /* cancelled */, this._asyncState);
            return args;

        } catch (Exception e) {
            Log.error(e);
            // An exception gives result false with the error set; a false result with no error
            // means the client itself returned false.
            return new ResetAlarmAsyncCompletedEventArgs(this._alarmType, false /* result */, e, false /* cancelled */, this._asyncState);
        } finally {
            publishProgress(100);
        }
    }

    @Override
    protected void onPostExecute(final ResetAlarmAsyncCompletedEventArgs args) {
        super.onPostExecute(args);

        // throw the event in 'onPostExecute' which is going to run on the UI thread
        // pass in this Async Task instance, so that the subscriber can determine which task has actually called the callback
        if (this._onCompleted != null) {
            this._onCompleted.onResetAlarmCompleted(this, args);
        }
    }
}
