/*
 * Reads the alert gateway name from AlertClientWeb off the UI thread, and the call takes no
 * arguments beyond the client itself. doInBackground returns either the name or the caught
 * exception inside one event-args object. onPostExecute forwards that object to the
 * GetGatewayNameCompleted listener when one was given.
 */
package com.zalveren.alert.mobile.sdk.tasks;

import android.content.Context;

import com.zalveren.alert.mobile.sdk.AlertClientWeb;
import com.zalveren.alert.mobile.sdk.events.GetGatewayNameAsyncCompletedEventArgs;
import com.zalveren.alert.mobile.sdk.interfaces.GetGatewayNameCompleted;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * AsyncTask to get the Gateway Name.
 * <p/>
 * It executes doInBackground in a background thread, then calls the callback from
 * the interface parameter 'onCompleted'.
 * <p/>
 */
public class GetGatewayNameAsyncTask extends BaseAsyncTask<Void, Integer, GetGatewayNameAsyncCompletedEventArgs> {

    private static final Logger Log = LogManager.getLogger(GetGatewayNameAsyncTask.class.getName());

    private final AlertClientWeb _alertClient;

    private final GetGatewayNameCompleted _onCompleted;

    /**
     * Passed unchanged into the result on both paths, so the listener can tell which request
     * finished.
     */
    private final Object _asyncState;

    public GetGatewayNameAsyncTask(Context context, AlertClientWeb alertClient, GetGatewayNameCompleted onCompleted, Object asyncState) {

        super(context);
        this._alertClient = alertClient;
        this._onCompleted = onCompleted;

        this._asyncState = asyncState;

    }

    @Override
    protected GetGatewayNameAsyncCompletedEventArgs doInBackground(Void... parameter0) {
        try {
            publishProgress(50);
            String result = _alertClient.getAlertGatewayName();
            // The return inside try still runs the finally block, so progress 100 is published
            // before the result reaches onPostExecute.
            return new GetGatewayNameAsyncCompletedEventArgs(result, null, false, _asyncState);
        } catch (Exception e) {
            Log.error(e);
            return new GetGatewayNameAsyncCompletedEventArgs(null, e, false, _asyncState);
        } finally {
            publishProgress(100);
        }
    }

    /*
     * Runs on the UI thread after doInBackground() method
     */

    @Override
    protected void onPostExecute(GetGatewayNameAsyncCompletedEventArgs getGatewayNameAsyncCompletedEventArgs) {
        super.onPostExecute(getGatewayNameAsyncCompletedEventArgs);
        // A null listener is allowed, and the task then runs the request and discards the result.
        if (_onCompleted != null) {
            _onCompleted.onGetAlertGatewayNameCompleted(this, getGatewayNameAsyncCompletedEventArgs);
        }
    }


}
