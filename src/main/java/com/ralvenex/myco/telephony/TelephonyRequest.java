package com.ralvenex.myco.telephony;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

/**
 * TelephonyRequest is used to sketch various Telephony request behaviors and 
 * facilitate their logic.
 * 
 * Only the VoipRegistration, CallLog & TelephonyIdentifiers children are
 * instantiable.
 */
abstract class TelephonyRequest
{	
    /**
     * Status classes used in sending the result back to the caller.
     */
    static final class ResultStatus
    {
        /**
         * Sent as ResultReceiver result codes; callers treat only OK as success and every other
         * code as failure.
         */
        static final int OK = 1;
        static final int FAILURE = 0;
    }

    /**
     * Extra supplied by the caller of any result processing of the operation.
     */
    static final String EXTRA_RESULT_RECEIVER =
            "com.ralvenex.myco.telephony.ResultReceiver";

    /**
     * Shared log tag for all subclasses.
     */
    static final String TAG = "TelephonyRequest";

    private ResultReceiver mReceiver;

    /*
     * Creates a TelephonyRequest given the intent sent by the requester.
     * 
     * @param intent the intent received from the requester
     * 
     * @return the request matching the intent's action, or null if there is
     *         no intent, no extras, no matching action or no result receiver
     */
    static TelephonyRequest createFromIntent(Intent intent)
    {
        // Checks run in order: intent, extras, action match, then result receiver. Each failing
        // step returns null.
        if (null == intent)
        {
            Log.e(TAG, "No intent in createFromIntent");
            return null;
        }

        final Bundle bundle = intent.getExtras();

        if (null == bundle)
        {
            Log.e(TAG, "No extras in intent");
            return null;
        }

        TelephonyRequest request = null;

        // Create the request by matching the intent's action to the
        // request types
        final String intentAction = intent.getAction();

        if (VoipRegistration.matchIntentAction(intentAction))
        {
            request = new VoipRegistration(bundle);
        }
        else if (CallLog.matchIntentAction(intentAction))
        {
            request = new CallLog(bundle);
        }
        else if (TelephonyIdentifiers.matchIntentAction(intentAction))
        {
            request = new TelephonyIdentifiers(bundle);
        }

        // An unknown action leaves request null and returns null without logging.
        if (null != request)
        {
            final ResultReceiver resultReceiver = 
                    bundle.getParcelable(EXTRA_RESULT_RECEIVER);

            // A matched request without a result receiver is rejected, so every request returned
            // has a receiver set.
            if (null == resultReceiver)
            {
                Log.e(TAG, "No result receiver included in intent");
                return null;
            }
            request.setReceiver(resultReceiver);
        }

        return request;
    }

    /*
     * Call back to the ResultReceiver with result code, 1 for success and 
     * 0 for non-success. 
     */
    void sendResponseToReceiver(int error)
    {
        // With no receiver the response is silently dropped.
        if(null != mReceiver)
        {
            mReceiver.send(error, null);
        }
    }

    /*
     * Call back to the ResultReceiver with result code and Bundle data.
     */
    void sendResponseToReceiver(int resultCode, Bundle bundleWithResults)
    {
        if(null != mReceiver)
        {
            mReceiver.send(resultCode, bundleWithResults);
        }
    }

    void setReceiver(ResultReceiver receiver)
    {
        mReceiver = receiver;
    }
}
