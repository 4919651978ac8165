/*
 * Sends an alarm update for a session, made of an id, a value string, a state and a timestamp, to
 * the client in the task's background step, and reports the returned Alarm to a listener. The
 * constructor stores all inputs in final fields. doInBackground passes them unchanged to setAlarm
 * and wraps the Alarm, or null with the caught exception, in a SetAlarmAsyncCompletedEventArgs.
 * onPostExecute forwards that object and this task to the listener.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.entities.Alarm;
import com.zalveren.alert.mobile.sdk.entities.enums.AlarmState;
import com.zalveren.alert.mobile.sdk.events.SetAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.SetAlarmCompleted;

import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Async Task for setAlarm(int, Integer, String, AlarmState, Calendar)
 */
public class SetAlarmAsyncTask extends BaseAsyncTask<Void, Integer, SetAlarmAsyncCompletedEventArgs> {
    private static final Logger Log = LogManager.getLogger(SetAlarmAsyncTask.class.getName());

    private final AlertClient _alertClient;
    private final int _sessionId;
    /**
     * A boxed Integer passed to setAlarm as is, so a null here reaches the client unchanged.
     */
    private final Integer _alarmId;
    private final String _value;
    private final AlarmState _state;
    private final Calendar _timeStamp;
    private final SetAlarmCompleted _setAlarmCompleted;
    /**
     * Opaque value returned in the event regardless of outcome.
     */
    private final Object _asyncState;

    public SetAlarmAsyncTask(final Context context,
                             final AlertClient alertClient,
                             final int sessionId,
                             final Integer alarmId,
                             final String value,
                             final AlarmState state,
                             final Calendar timeStamp,
                             final SetAlarmCompleted setAlarmCompleted,
                             final Object asyncState) {
        super(context);
        this._alertClient = alertClient;
        this._sessionId = sessionId;
        this._alarmId = alarmId;
        this._value = value;
        this._state = state;
        this._timeStamp = timeStamp;
        this._setAlarmCompleted = setAlarmCompleted;
        this._asyncState = asyncState;
    }

    @Override
    protected SetAlarmAsyncCompletedEventArgs doInBackground(final Void... voids) {
        SetAlarmAsyncCompletedEventArgs args;
        try {
            // Any exception, including one raised for a null or rejected argument, leaves the
            // event with a null alarm and the error set.
            Alarm alarm = this._alertClient.setAlarm(this._sessionId, this._alarmId, this._value, this._state, this._timeStamp);
            args = new SetAlarmAsyncCompletedEventArgs(alarm, null, false /* cancelled */, this._asyncState);
        } catch (Exception e) {
            Log.error(e);
            args = new SetAlarmAsyncCompletedEventArgs(null, e, false /* cancelled */, this._asyncState);
        }
        return args;
    }

    @Override
    protected void onPostExecute(final SetAlarmAsyncCompletedEventArgs args) {
        super.onPostExecute(args);

        // throw the event in 'onPostExecute' which is going to run on the UI thread
        // pass in this Async Task instance, so that the subscriber can determine which task has actually called the callback
        if (this._setAlarmCompleted != null) {
            this._setAlarmCompleted.onSetAlarmCompleted(this, args);
        }
    }
}
