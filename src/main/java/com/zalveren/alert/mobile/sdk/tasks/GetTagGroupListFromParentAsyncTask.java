/*
 * Loads the tag groups under one parent tag group in the background and reports them to a
 * GetTagGroupListCompleted listener. The constructor logs and stores the session id, parent id,
 * listener and caller state. doInBackground calls AlertClient.getTagGroupListFromParent and wraps
 * the parent id with either the returned list or the caught exception. onPostExecute passes that
 * result to the listener on the UI thread.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.entities.TagGroup;
import com.zalveren.alert.mobile.sdk.events.GetTagGroupListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetTagGroupListCompleted;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AsyncTask to get list of TagGroup by tagGroupParentId.
 * <p>
 * It executes doInBackground in a background thread, then calls the
 * GetTagGroupListCompleted callback from onPostExecute.
 */
public class GetTagGroupListFromParentAsyncTask
        extends BaseAsyncTask<Void, Integer, GetTagGroupListAsyncCompletedEventArgs> {

    private static final Logger Log = LogManager.getLogger(GetTagGroupListFromParentAsyncTask.class.getName());

    private final AlertClient _alertClient;
    private final int _sessionId;
    /**
     * Passed to the client as the parent and also echoed into the result, in both the success and
     * the failure case.
     */
    private final int _tagGroupParentId;
    private final GetTagGroupListCompleted _getTagGroupListCompleted;

    private final Object _asyncState;

    public GetTagGroupListFromParentAsyncTask(Context context, AlertClient alertClient,
            int sessionId, int tagGroupParentId, GetTagGroupListCompleted getTagGroupListCompleted, Object asyncState) {

        super(context);
        Log.debug("->GetTagGroupListFromParentAsyncTask(" + context + "," + alertClient + ","
                + sessionId + "," + tagGroupParentId + ", " + getTagGroupListCompleted + ", "
                + asyncState + ")");
        this._alertClient = alertClient;
        this._sessionId = sessionId;
        this._tagGroupParentId = tagGroupParentId;
        this._getTagGroupListCompleted = getTagGroupListCompleted;
        this._asyncState = asyncState;
        Log.debug("<-GetTagGroupListFromParentAsyncTask");
    }

    @Override
    protected GetTagGroupListAsyncCompletedEventArgs doInBackground(Void... voids) {
        Log.debug("->doInBackground()");
        GetTagGroupListAsyncCompletedEventArgs result;

        try {
            List<TagGroup> children = _alertClient.getTagGroupListFromParent(_sessionId, _tagGroupParentId);
            // Echoing the parent id lets a listener that started several of these tasks attach
            // each returned list to the right parent. For example, requests for parents 3 and 7
            // complete with 3 and 7 in their results, whatever order they finish in.
            result = new GetTagGroupListAsyncCompletedEventArgs(_tagGroupParentId, children, null, false, _asyncState);
        } catch (Exception e) {
            Log.error(e);
            // A failure keeps the parent id but sets the list to null, so callers must check the
            // exception before reading the children.
            result = new GetTagGroupListAsyncCompletedEventArgs(_tagGroupParentId, null, e, false, _asyncState);
        }
        Log.debug("<-doInBackground return " + result);
        return result;
    }

    @Override
    protected void onPostExecute(GetTagGroupListAsyncCompletedEventArgs getTagGroupListFromParentAsyncCompletedEventArgs) {
        Log.debug("->onPostExecute(" + getTagGroupListFromParentAsyncCompletedEventArgs + ")");
        super.onPostExecute(getTagGroupListFromParentAsyncCompletedEventArgs);
        if (_getTagGroupListCompleted != null) {
            _getTagGroupListCompleted.onGetTagGroupListCompleted(this, getTagGroupListFromParentAsyncCompletedEventArgs);
        }
        Log.debug("<-onPostExecute");
    }
}
