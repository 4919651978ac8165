/*
 * Fetches the tags of one tag group for a session in the task's background step and reports them
 * to a listener. The constructor stores the client, session id, group id, listener and caller
 * state. doInBackground calls getTagListForTagGroup and wraps either the returned list or the
 * thrown exception in a GetTagListAsyncCompletedEventArgs. onPostExecute then hands that object
 * and this task to the listener. The caller's state object goes into the result on both paths, so
 * the listener can match the result to its request.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.entities.Tag;
import com.zalveren.alert.mobile.sdk.events.GetTagListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetTagListCompleted;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Async Task for getTagListForTagGroup(int,int)
 */
public class GetTagListForTagGroupAsyncTask extends BaseAsyncTask<Void, Integer, GetTagListAsyncCompletedEventArgs> {
    private static final Logger Log = LogManager.getLogger(GetTagListForTagGroupAsyncTask.class.getName());

    private final AlertClient _alertClient;
    private final int _sessionId;
    private final int _tagGroupId;
    /**
     * Optional listener; when it is null the result is still computed, but no callback is raised.
     */
    private final GetTagListCompleted _getTagListCompleted;
    /**
     * Opaque caller value placed into every result object, on success and on failure alike.
     */
    private final Object _asyncState;

    public GetTagListForTagGroupAsyncTask(final Context c,
                                          final AlertClient alertClient,
                                          final int sessionId,
                                          final int tagGroupId,
                                          final GetTagListCompleted getTagListCompleted,
                                          final Object state) {
        super(c);
        org.apache.logging.log4j.Logger Log = GetTagListForTagGroupAsyncTask.Log;

        Log.debug("->GetTagListForTagGroupAsyncTask(" + c + "," + alertClient + "," + sessionId + "," + tagGroupId + ", " + getTagListCompleted + ", " + state + ")");
        this._alertClient = alertClient;
        this._sessionId = sessionId;
        this._tagGroupId = tagGroupId;
        this._getTagListCompleted = getTagListCompleted;
        this._asyncState = state;
        Log.debug("<-GetTagListForTagGroupAsyncTask");
    }

    @Override
    protected GetTagListAsyncCompletedEventArgs doInBackground(final Void... voids) {
        Log.debug("->doInBackground()");
        GetTagListAsyncCompletedEventArgs args;
        // Any exception from the client, checked or runtime, becomes a result with a null list and
        // the exception set, instead of propagating out of doInBackground.
        try {
            List<Tag> tagList = this._alertClient.getTagListForTagGroup(this._sessionId, this._tagGroupId);
            args = new GetTagListAsyncCompletedEventArgs(tagList, null, false /* cancelled */, this._asyncState);
        } catch (Exception e) {
            Log.error(e);
            args = new GetTagListAsyncCompletedEventArgs(null, e, false /* cancelled */, this._asyncState);
        }
        Log.debug("<-doInBackground return " + args);
        return args;
    }

    @Override
    protected void onPostExecute(final GetTagListAsyncCompletedEventArgs args) {
        Logger Log = GetTagListForTagGroupAsyncTask.Log;
        Log.debug("->onPostExecute(" + args + ")");
        super.onPostExecute(args);

        // raise the event completed in 'onPostExecute' which is going to be run on the UI thread
        // pass in this Async Task instance, so that the subscriber can determine which task has actually called the callback
        if (this._getTagListCompleted != null) {
            this._getTagListCompleted.onGetTagListCompleted(this, args);
        }

        Log.debug("<-onPostExecute");
    }
}
