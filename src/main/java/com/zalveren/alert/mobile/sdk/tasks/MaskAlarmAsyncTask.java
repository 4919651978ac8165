/*
 * Masks or unmasks one alarm for a session in the task's background step and tells a listener the
 * outcome. doInBackground calls maskAlarm with the alarm id boxed to Integer and the requested
 * flag. It then builds a MaskAlarmAsyncCompletedEventArgs whose mask value depends on whether the
 * call succeeded. onPostExecute forwards that object and this task to the listener.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.events.MaskAlarmAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.MaskAlarmCompleted;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Async Task for maskAlarm(int,Integer,boolean)
 */
public class MaskAlarmAsyncTask extends BaseAsyncTask<Void, Integer, MaskAlarmAsyncCompletedEventArgs> {
    private static final Logger Log = LogManager.getLogger(MaskAlarmAsyncTask.class.getName());

    private final AlertClient _alertClient;
    private final int _sessionId;
    private final int _alarmId;
    private final boolean _mask;
    private final MaskAlarmCompleted _maskAlarmCompleted;
    private final Object _asyncState;

    public MaskAlarmAsyncTask(final Context context,
                              final AlertClient alertClient,
                              final int sessionId,
                              final int alarmId,
                              final boolean mask,
                              final MaskAlarmCompleted maskAlarmCompleted,
                              final Object asyncState) {
        super(context);
        this._alertClient = alertClient;
        this._sessionId = sessionId;
        this._alarmId = alarmId;
        this._mask = mask;
        this._maskAlarmCompleted = maskAlarmCompleted;
        this._asyncState = asyncState;
    }

    @Override
    protected MaskAlarmAsyncCompletedEventArgs doInBackground(final Void... voids) {
        MaskAlarmAsyncCompletedEventArgs args;
        try {
            // The id is boxed because maskAlarm takes an Integer; here it can never be null, since
            // it comes from an int field.
            boolean success = this._alertClient.maskAlarm(this._sessionId, Integer.valueOf(this._alarmId), this._mask);
            // On success the event reports the requested flag; on a false return it reports the
            // inverse. For example, a request with mask=true that returns false yields mask=false,
            // so the event's flag is not always what was asked for.
            if (success)
                args = new MaskAlarmAsyncCompletedEventArgs(this._alarmId, this._mask, null, false /* cancelled */, this._asyncState);
            else
                args = new MaskAlarmAsyncCompletedEventArgs(this._alarmId, !this._mask, null, false /* cancelled */, this._asyncState);
        } catch (Exception e) {
            Log.error(e);
            // An exception yields mask=false whatever was requested, so listeners need the error
            // field to tell this apart from a successful unmask.
            args = new MaskAlarmAsyncCompletedEventArgs(this._alarmId, false /* mask */, e, false /* cancelled */, this._asyncState);
        }
        return args;
    }

    @Override
    protected void onPostExecute(final MaskAlarmAsyncCompletedEventArgs args) {
        super.onPostExecute(args);

        // throw the event in 'onPostExecute' which is going to run on the UI thread
        // pass in this Async Task instance, so that the subscriber can determine which task has actually called the callback
        if (this._maskAlarmCompleted != null) {
            this._maskAlarmCompleted.onMaskAlarmCompleted(this, args);
        }
    }
}
