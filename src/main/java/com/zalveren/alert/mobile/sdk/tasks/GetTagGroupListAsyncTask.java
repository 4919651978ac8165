/*
 * Loads the session's tag group list in the background and delivers it to a
 * GetTagGroupListCompleted listener. It uses the same event-args type as the parent-based tag
 * group task. doInBackground calls AlertClient.getTagGroupList and wraps either the list or the
 * caught exception, and onPostExecute forwards the wrapped result on the UI thread. Entry and exit
 * of each step are logged at debug level.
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

public class GetTagGroupListAsyncTask extends BaseAsyncTask<Void, Integer, GetTagGroupListAsyncCompletedEventArgs> {

    private static final Logger Log = LogManager.getLogger(GetTagGroupListAsyncTask.class.getName());

    private final AlertClient _alertClient;
    private final int _sessionId;
    private final GetTagGroupListCompleted _getTagGroupListCompleted;

    private final Object _asyncState;

    public GetTagGroupListAsyncTask(Context context, AlertClient alertClient, int sessionId, GetTagGroupListCompleted getTagGroupListCompleted, Object asyncState) {
        super(context);
        // Logs every constructor argument, including the listener and the caller state, through
        // their string forms.
        Log.debug("->GetTagGroupListFromParentAsyncTask(" + context + "," + alertClient + "," + sessionId + ", " + getTagGroupListCompleted + ", " +
                asyncState + ")");
        this._alertClient = alertClient;
        this._sessionId = sessionId;
        this._getTagGroupListCompleted = getTagGroupListCompleted;
        this._asyncState = asyncState;
        Log.debug("<-GetTagGroupListFromParentAsyncTask");
    }

    @Override
    protected GetTagGroupListAsyncCompletedEventArgs doInBackground(Void... voids) {
        Log.debug("->doInBackground()");
        GetTagGroupListAsyncCompletedEventArgs result;

        try {
            List<TagGroup> children = _alertClient.getTagGroupList(_sessionId);
            // The first argument is 0 here, in the slot where the parent-based task passes its
            // parent id, so a listener shared by both receives 0 for this request.
            result = new GetTagGroupListAsyncCompletedEventArgs(0, children, null, false, _asyncState);
        } catch (Exception e) {
            Log.error(e);
            // On failure the 0 and the caller state are kept and the list is null, so the listener
            // gets the same shape of result with the exception set.
            result = new GetTagGroupListAsyncCompletedEventArgs(0, null, e, false, _asyncState);
        }
        Log.debug("<-doInBackground return " + result);
        return result;
    }

    @Override
    protected void onPostExecute(GetTagGroupListAsyncCompletedEventArgs getTagGroupListAsyncCompletedEventArgs) {
        Log.debug("->onPostExecute(" + getTagGroupListAsyncCompletedEventArgs + ")");
        super.onPostExecute(getTagGroupListAsyncCompletedEventArgs);
        if (_getTagGroupListCompleted != null) {
            _getTagGroupListCompleted.onGetTagGroupListCompleted(this, getTagGroupListAsyncCompletedEventArgs);
        }
        Log.debug("<-onPostExecute");
    }
}
