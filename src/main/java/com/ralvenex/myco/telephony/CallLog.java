package com.ralvenex.myco.telephony;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

/**
 * Class used for all types of requests related to the call log.
 * 
 * All requests must be called within the context of an asynchronous operation.
 * The Handler is either specified in the method that calls the request
 * (CallLog.clear(Context, Callback, Handler)) or created on the calling thread
 * (CallLog.clear(Context, Callback)). Calling the latter on a thread without a
 * looper will cause an exception to be thrown.
 */
public class CallLog extends TelephonyRequest
{
    /**
     * Interface for callbacks used in clearing the call log.
     * 
     * The methods are called to indicate the result of the clearing of the
     * call log. They are called on the Handler specified in
     * CallLog.clear(Context, Callback, Handler); if no handler is specified
     * (CallLog.clear(Context, Callback)), they are called on the Handler of
     * the thread on which CallLog.clear(Context, Callback) is called. They
     * may or may not be called on the UI thread.
     */
    public interface Callback
    {
        /** Successfully cleared the call logs. */
        void onClearCallLogSuccessful();

        /** Failed to clear the call logs. */
        void onClearCallLogFailed();
    }
    
    /**
     * The dialer package receives this action, and matchIntentAction() uses it to map incoming
     * intents back to CallLog.
     */
    static final String ACTION_CLEAR_CALL_LOG =
            "com.android.dialer.action.CLEAR_CALL_LOGS";

    static final String COMPONENT_PACKAGE = "com.android.dialer";
    
    // Used in CallLogResultReceiver
    static final String COMPONENT_SERVICE_CLASS = 
            "com.ralvenex.myco.telephony.AscomDialerService";

    /*
     * Do-nothing constructor to block instantiation apart from creating
     * CallLog instances in createFromIntent() only.
     */
    CallLog(Bundle bundle)
    {
    }

    /**
     * Clear the call log of all items.
     * 
     * @param callback the callback to be called with the result of the clear
     *            operation
     */
    public static void clear(Context context, Callback callback)
    {
        sendIntent(context, createIntent(callback));
    }

    /**
     * Clear the call log of all items.
     * 
     * @param callback the callback to be called with the result of the clear
     *            operation
     * @param handler the Handler on which the callback should be called
     */
    public static void clear(Context context, Callback callback, Handler handler)
    {
        sendIntent(context, createIntent(callback, handler));
    }

    /**
     * The broadcast is ordered and starts with RESULT_CANCELED. CallLogResultReceiver runs last
     * and starts the service only if no receiver set RESULT_OK.
     */
    private static void sendIntent(Context context, Intent intent)
    {
        // No permission needed on the receiver since we only use it for
        // forwarding the intent to our target
        context.sendOrderedBroadcast(intent, null,
                new CallLogResultReceiver(), null, Activity.RESULT_CANCELED,
                null, null);
    }

    private static Intent createIntent(Callback aCallback)
    {
        // Binds the callback to the calling thread's looper; this throws on a thread without a
        // looper.
        final Handler looperHandler = new Handler();

        return createIntent(aCallback, looperHandler);
    }
    
    private static Intent createIntent(final Callback aCallback,
            final Handler aHandler)
    {
        final Intent intent = new Intent(ACTION_CLEAR_CALL_LOG);

        final Bundle bundleWithResult = new Bundle();

        final ResultReceiver resultReceiver =
                new ResultReceiver(aHandler)
                {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle data)
                    {
                        super.onReceiveResult(resultCode, data);

                        // A null callback is only logged; the result is dropped rather than
                        // thrown.
                        if (aCallback == null)
                        {
                            Log.e(TAG, "CallLog: callback is null");
                        }
                        else if (ResultStatus.OK == resultCode)
                        {
                            aCallback.onClearCallLogSuccessful();
                        }
                        else
                        {
                            aCallback.onClearCallLogFailed();
                        }
                    }
                };

        // The ResultReceiver travels in the extras; createFromIntent() rejects a request without
        // it.
        bundleWithResult.putParcelable(EXTRA_RESULT_RECEIVER, resultReceiver);
        intent.putExtras(bundleWithResult);
        // Limits broadcast delivery to the dialer package.
        intent.setPackage(COMPONENT_PACKAGE);

        return intent;
    }

    /*
     * Whether the action is a clear call log request.
     */
    static boolean matchIntentAction(String action)
    {
        return ACTION_CLEAR_CALL_LOG.equals(action);
    }

    /*
     * Reports a successful clearing to the requester.
     */
    void sendResultClearCallLogSuccessful()
    {
        sendResponseToReceiver(ResultStatus.OK);
    }

    /*
     * Reports a failed clearing to the requester.
     */
    void sendResultClearCallLogFailed()
    {
        sendResponseToReceiver(ResultStatus.FAILURE);
    }
}
