/*
 * Loads one page of alarm history in the background and delivers it to a
 * GetAlarmHistoryListCompleted listener. The page is filtered by station, data server, tag group,
 * call group, user, a time window, a sort and a search text. The constructor stores every filter,
 * and doInBackground forwards them in the same order to AlertClient.getAlarmHistoryList. It wraps
 * either the returned PagingCollection or the caught exception, and onPostExecute hands that
 * wrapped result to the listener on the UI thread. Cancelling the task clears the listener.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClient;
import com.zalveren.alert.mobile.sdk.entities.AlarmHistory;
import com.zalveren.alert.mobile.sdk.entities.PagingCollection;
import com.zalveren.alert.mobile.sdk.events.GetAlarmHistoryListAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetAlarmHistoryListCompleted;

import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetAlarmHistoryListAsyncTask extends BaseAsyncTask<Void, Integer, GetAlarmHistoryListAsyncCompletedEventArgs> {

    private static final Logger Log = LogManager.getLogger(GetAlarmHistoryListAsyncTask.class.getName());

    private final AlertClient _alertClient;
    private final int _sessionId;
    private final int _stationId;
    private final int _dataServerId;
    private final int _tagGroupId;
    private final int _callGroupId;
    private final int _userId;
    /**
     * The offset and limit are passed straight through as the page window, and nothing here checks
     * their range, so the accepted bounds are whatever the client accepts.
     */
    private final int _offset;
    private final int _limit;

    /**
     * The task keeps the caller's Calendar objects, not copies, so changing them before
     * doInBackground runs changes what is passed to the query.
     */
    private final Calendar _after;
    private final Calendar _before;

    private final String _sort;
    private final String _search;

    /**
     * Not final because onCancelled sets it to null.
     */
    private GetAlarmHistoryListCompleted _onCompleted;

    private final Object _asyncState;

    public GetAlarmHistoryListAsyncTask(Context context, AlertClient alertClient, int sessionId, int stationId, int dataServerId, int tagGroupId,
                                        int callGroupId, int userId, int offset, int limit, Calendar after, Calendar before, String sort, String
                                                search, GetAlarmHistoryListCompleted onCompleted, Object asyncState) {
        super(context);
        this._alertClient = alertClient;
        this._sessionId = sessionId;
        this._stationId = stationId;
        this._dataServerId = dataServerId;
        this._tagGroupId = tagGroupId;
        this._callGroupId = callGroupId;
        this._userId = userId;
        this._offset = offset;
        this._limit = limit;
        this._after = after;
        this._before = before;
        this._sort = sort;
        this._search = search;
        this._onCompleted = onCompleted;
        this._asyncState = asyncState;
    }

    @Override
    protected GetAlarmHistoryListAsyncCompletedEventArgs doInBackground(Void... params) {
        Log.debug("->doInBackground()");
        GetAlarmHistoryListAsyncCompletedEventArgs result;
        try {
            publishProgress(50);
            PagingCollection<AlarmHistory> alarmHistoryPage = _alertClient.getAlarmHistoryList(
                    _sessionId, _stationId, _dataServerId, _tagGroupId, _callGroupId, _userId,
                    _offset, _limit, _after, _before, _sort, _search);
            result = new GetAlarmHistoryListAsyncCompletedEventArgs(alarmHistoryPage, null, false, _asyncState) ;
        } catch (Exception e) {
            Log.error(e);
            result =  new GetAlarmHistoryListAsyncCompletedEventArgs(null, e, false, _asyncState);
        } finally {
            // Reached on both paths, so progress always ends at 100 before the result is logged
            // and returned.
            publishProgress(100);
        }
        Log.debug("<-doInBackground return " + result);
        return result;
    }

    @Override
    protected void onPostExecute(GetAlarmHistoryListAsyncCompletedEventArgs getAlarmHistoryListAsyncCompletedEventArgs) {
        Log.debug("->onPostExecute(" + getAlarmHistoryListAsyncCompletedEventArgs + ")");
        super.onPostExecute(getAlarmHistoryListAsyncCompletedEventArgs);
        if (_onCompleted != null) {
            _onCompleted.onGetAlarmHistoryListCompleted(this, getAlarmHistoryListAsyncCompletedEventArgs);
        }
        Log.debug("<-onPostExecute");
    }

    @Override
    protected void onCancelled() {
        // Drops the listener, so a cancelled task no longer refers to it and the null check in
        // onPostExecute skips it.
        _onCompleted = null;
        super.onCancelled();
    }
}
