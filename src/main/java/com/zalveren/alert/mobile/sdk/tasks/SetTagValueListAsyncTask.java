/*
 * Writes a set of tag values for a session through AlertClient as a background task, then reports
 * the result to an optional listener. doInBackground turns either the map the client returns or
 * any thrown exception into one event-args object. onPostExecute runs the base class's step and
 * then passes that object to the listener. The caller's async state is carried unchanged into the
 * args, so the listener can tell requests apart.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.events.GetOrSetTagValueListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetOrSetTagValueListCompleted;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SetTagValueListAsyncTask extends BaseAsyncTask<Void, Integer, GetOrSetTagValueListAsyncCompletedEventArgs> {

    // region --------------------------------------------------------- Class Members

    private static final Logger Log = LogManager.getLogger(SetTagValueListAsyncTask.class.getName());

    // endregion --------------------------------------------------------- Class Members


    // region --------------------------------------------------------- Members

    private final AlertClient _alertClient;
    /**
     * Session under which the values are written; it is passed unchanged to
     * AlertClient.setTagValueList.
     */
    private final int _sessionId;
    /**
     * Tag id to value pairs to write. The reference is kept as given, so the contents of the map
     * when doInBackground runs are what is sent.
     */
    private final Map<Integer, String> _tagIdToValueMap;
    /**
     * Optional listener; when null, onPostExecute skips the notification.
     */
    private final GetOrSetTagValueListCompleted _getOrSetTagValueListCompleted;
    /**
     * Opaque caller object, placed unchanged into the result args on both the success and the
     * failure path.
     */
    private final Object _asyncState;

    // endregion --------------------------------------------------------- Members


    // region --------------------------------------------------------- Methods

    /**
     * Initializes a new instance of a SetTagValueListAsyncTask.
     */
    public SetTagValueListAsyncTask(Context context, AlertClient alertClient, int sessionId, Map<Integer, String> tagIdToValueMap, GetOrSetTagValueListCompleted getOrSetTagValueListCompleted, Object asyncState) {
        super(context);
        _alertClient = alertClient;
        _sessionId = sessionId;
        _tagIdToValueMap = tagIdToValueMap;
        _getOrSetTagValueListCompleted = getOrSetTagValueListCompleted;
        _asyncState = asyncState;
    }

    @Override
    protected GetOrSetTagValueListAsyncCompletedEventArgs doInBackground(Void... params) {
        GetOrSetTagValueListAsyncCompletedEventArgs args;
        try {
            // The result is the map AlertClient returns, not the input map, so the listener sees
            // what the client reports back.
            Map<Integer, String> tagValueList = _alertClient.setTagValueList(_sessionId, _tagIdToValueMap);

            args = new GetOrSetTagValueListAsyncCompletedEventArgs(tagValueList, null, false, _asyncState);
        } catch (Exception ex) {
            // Any Exception is logged and turned into args with a null map and the error, so this
            // step always yields a result object for the listener.
            Log.error(ex);
            args = new GetOrSetTagValueListAsyncCompletedEventArgs(null, ex, false, _asyncState);
        }

        return args;
    }

    @Override
    protected void onPostExecute(GetOrSetTagValueListAsyncCompletedEventArgs asyncCompletedEventArgs) {
        // The base class's post-execute handling runs before the listener is called.
        super.onPostExecute(asyncCompletedEventArgs);

        if (_getOrSetTagValueListCompleted != null) {
            _getOrSetTagValueListCompleted.onGetOrSetTagValueListCompleted(this, asyncCompletedEventArgs);
        }
    }

    // endregion --------------------------------------------------------- Methods
}
