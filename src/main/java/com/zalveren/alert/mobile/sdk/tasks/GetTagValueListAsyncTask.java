/*
 * Reads the current values of a list of tags for a session in the task's background step and
 * delivers them to a listener. doInBackground asks the client for a map of Integer keys to String
 * values. It wraps that map, or the exception that stopped the call, in a
 * GetOrSetTagValueListAsyncCompletedEventArgs. onPostExecute passes that object and this task to
 * the listener. The callback and event types carry both get and set in their names, but this task
 * only reads.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.events.GetOrSetTagValueListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetOrSetTagValueListCompleted;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetTagValueListAsyncTask extends BaseAsyncTask<Void, Integer, GetOrSetTagValueListAsyncCompletedEventArgs> {
    private static final Logger Log = LogManager.getLogger(GetTagValueListAsyncTask.class.getName());

    private final AlertClient _alertClient;
    private final int _sessionId;
    /**
     * Held by reference, not copied, so changes the caller makes to the list before the background
     * step runs reach the client call.
     */
    private final List<Integer> _tagIdList;
    /**
     * May be null, in which case onPostExecute skips the callback.
     */
    private final GetOrSetTagValueListCompleted _getOrSetTagValueListCompleted;
    private final Object _asyncState;

    public GetTagValueListAsyncTask(final Context c,
                                    final AlertClient alertClient,
                                    final int sessionId,
                                    final List<Integer> tagIdList,
                                    final GetOrSetTagValueListCompleted getOrSetTagValueListCompleted,
                                    final Object state) {
        super(c);
        this._alertClient = alertClient;
        this._sessionId = sessionId;
        this._tagIdList = tagIdList;
        this._getOrSetTagValueListCompleted = getOrSetTagValueListCompleted;
        this._asyncState = state;
    }

    @Override
    protected GetOrSetTagValueListAsyncCompletedEventArgs doInBackground(final Void... voids) {
        GetOrSetTagValueListAsyncCompletedEventArgs args;
        try {
            // A failure anywhere in this block leaves the event with a null map and the exception;
            // a null map with no error can only come from the client returning null itself.
            Map<Integer, String> tagValueList = this._alertClient.getTagValueList(this._sessionId, this._tagIdList);
            args = new GetOrSetTagValueListAsyncCompletedEventArgs(tagValueList, null, false /* cancelled */, this._asyncState);
        } catch (Exception e) {
            Log.error(e);
            args = new GetOrSetTagValueListAsyncCompletedEventArgs(null, e, false /* cancelled */, this._asyncState);
        }
        return args;
    }

    @Override
    protected void onPostExecute(final GetOrSetTagValueListAsyncCompletedEventArgs args) {
        super.onPostExecute(args);

        // raise the event completed in 'onPostExecute' which is going to be run on the UI thread
        // pass in this Async Task instance, so that the subscriber can determine which task has actually called the callback
        if (this._getOrSetTagValueListCompleted != null) {
            this._getOrSetTagValueListCompleted.onGetOrSetTagValueListCompleted(this, args);
        }
    }
}
