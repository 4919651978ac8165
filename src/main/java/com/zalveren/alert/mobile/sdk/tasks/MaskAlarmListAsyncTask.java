/*
 * Applies a batch of mask or unmask requests for a session in the task's background step, with one
 * client call per map entry. doInBackground walks the caller's alarm-id-to-flag map, calls
 * maskAlarm for each entry and collects each boolean result under the same id. The finished map,
 * or the exception that stopped the loop, goes into a MaskAlarmListAsyncCompletedEventArgs.
 * onPostExecute passes that object and this task to the listener.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.events.MaskAlarmListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.MaskAlarmListCompleted;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Async Task masking a list of alarms, one maskAlarm(int,Integer,boolean) call per entry
 */
public class MaskAlarmListAsyncTask extends BaseAsyncTask<Void, Integer, MaskAlarmListAsyncCompletedEventArgs> {
    private static final Logger Log = LogManager.getLogger(MaskAlarmListAsyncTask.class.getName());

    private final AlertClient _alertClient;
    private final int _sessionId;
    /**
     * Held by reference and iterated in the background step, so the caller must not modify this
     * HashMap while the task runs, or iteration can throw ConcurrentModificationException.
     */
    private final HashMap<Integer, Boolean> _alarmIdToMaskMap;
    private final MaskAlarmListCompleted _maskAlarmListCompleted;
    private final Object _asyncState;

    public MaskAlarmListAsyncTask(final Context context,
                                  final AlertClient alertClient,
                                  final int sessionId,
                                  final HashMap<Integer, Boolean> alarmIdToMaskMap,
                                  final MaskAlarmListCompleted maskAlarmListCompleted,
                                  final Object asyncState) {
        super(context);
        this._alertClient = alertClient;
        this._sessionId = sessionId;
        this._alarmIdToMaskMap = alarmIdToMaskMap;
        this._maskAlarmListCompleted = maskAlarmListCompleted;
        this._asyncState = asyncState;
    }

    @Override
    protected MaskAlarmListAsyncCompletedEventArgs doInBackground(final Void... voids) {
        MaskAlarmListAsyncCompletedEventArgs args;
        try {
            Map<Integer, Boolean> alarmIdToMaskResultMap = new HashMap<Integer, Boolean>();
            // Iteration follows HashMap order, not insertion order; an empty map makes no client
            // calls and yields an empty result map.
            for (Map.Entry<Integer, Boolean> entry : this._alarmIdToMaskMap.entrySet()) {
                // A null flag value throws on booleanValue and, like any client exception, aborts
                // the loop. Calls already made are not undone, and their results are discarded
                // because the failure event carries a null map.
                boolean result = this._alertClient.maskAlarm(this._sessionId, entry.getKey(), entry.getValue().booleanValue());
                alarmIdToMaskResultMap.put(entry.getKey(), result);
            }
            args = new MaskAlarmListAsyncCompletedEventArgs(alarmIdToMaskResultMap, null, false /* cancelled */, this._asyncState);
        } catch (Exception e) {
            Log.error(e);
            args = new MaskAlarmListAsyncCompletedEventArgs(null, e, false /* cancelled */, this._asyncState);
        }
        return args;
    }

    @Override
    protected void onPostExecute(final MaskAlarmListAsyncCompletedEventArgs args) {
        super.onPostExecute(args);

        // throw the event in 'onPostExecute' which is going to run on the UI thread
        // pass in this Async Task instance, so that the subscriber can determine which task has actually called the callback
        if (this._maskAlarmListCompleted != null) {
            this._maskAlarmListCompleted.onMaskAlarmListCompleted(this, args);
        }
    }
}
