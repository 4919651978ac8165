package com.ralvenex.myco.telephony;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * TelephonyIdentifiers offers the ability to request the values of some
 * telephony system identifiers.
 * 
 * <p>
 * All requests must be called within the context of an asynchronous operation:
 * <ul>
 * <li>either a handler is provided as a parameter, or</li>
 * <li>a handler is created on the calling thread.</li>
 * </ul>
 * 
 * <p>
 * When no handler is provided, calling from a thread without a looper will
 * cause an exception to be thrown.
 */
public class TelephonyIdentifiers extends TelephonyRequest
{
    /**
     * Interface for callbacks used in getting telephony identifiers.
     * 
     * <p>
     * The methods are called on the Handler specified in
     * TelephonyIdentifiers.getAll(Context, Callback, Handler); if no handler
     * is specified (TelephonyIdentifiers.getAll(Context, Callback)), they are
     * called on the Handler of the thread on which
     * TelephonyIdentifiers.getAll(Context, Callback) is called. They may or
     * may not be called on the UI thread.
     */
    public interface Callback
    {
        /**
         * Result notification for a successful request.
         * 
         * @param identifiers list of {@link TelephonyIdentifier} objects
         */
        void onGetTelephonyIdentifiersSuccessful(List<TelephonyIdentifier>
                identifiers);

        /** Result notification for an unsuccessful request. */
        void onGetTelephonyIdentifiersFailed(); 
    }

    /**
     * Shared by the request intent and matchIntentAction(), which maps it back to
     * TelephonyIdentifiers.
     */
    static final String ACTION_GET_TELEPHONY_IDENTIFIERS =
            "com.android.dialer.action.GET_TELEPHONY_IDENTIFIERS";

    private static final String EXTRA_TELEPHONY_IDENTIFIERS_LIST =
            "com.ralvenex.myco.telephony.telephonyIdentifiersList";

    /**
     * Used both as the explicit service package and as the broadcast package restriction.
     */
    private static final String COMPONENT_PACKAGE = "com.android.dialer";

    private static final String COMPONENT_SERVICE_CLASS = 
            "com.ralvenex.myco.telephony.AscomDialerService";
    
    /**
     * Creates an instance using the supplied request Bundle.
     * 
     * @param bundle the request extras
     */
    TelephonyIdentifiers(Bundle bundle)
    {
        // No parameters needed
    }

    /**
     * Get all telephony identifiers.
     * 
     * @param context the context to send the request from
     * @param callback the callback to be called with the result of the get
     *            operation
     * 
     * @see Callback
     */
    public static void getAll(Context context, Callback callback)
    {
        sendIntent(context, createIntent(callback));
    }

    /**
     * Get all telephony identifiers.
     * 
     * @param context the context to send the request from
     * @param callback the callback to be called with the result of the get
     *            operation
     * @param handler the Handler on which the callback should be called
     */
    public static void getAll(Context context, Callback callback,
            Handler handler)
    {
        sendIntent(context, createIntent(callback, handler));
    }

    /**
     * The service is tried first through an explicit copy. The original intent stays
     * package-scoped but without a class, so it can still serve as the fallback broadcast.
     */
    private static void sendIntent(Context context, Intent intent)
    {
        final Intent intentToDialerApp = new Intent(intent);

        intentToDialerApp.setClassName(COMPONENT_PACKAGE,
                COMPONENT_SERVICE_CLASS);

        final ComponentName componentName =
                context.startService(intentToDialerApp);

        // Fall back to a broadcast when the service could not be started
        if (componentName == null)
        {
            // The fallback broadcast carries the same result receiver, so the callback is served
            // by whichever path answers.
            context.sendBroadcast(intent);
        }
    }

    /*
     * Whether the action is a get telephony identifiers request.
     */
    static boolean matchIntentAction(String action)
    {
        return ACTION_GET_TELEPHONY_IDENTIFIERS.equals(action);
    }

    private static Intent createIntent(Callback callback)
    {
        // Binds the callback to the calling thread's looper; this throws on a thread without a
        // looper.
        final Handler looperHandler = new Handler();

        return createIntent(callback, looperHandler);
    }
    
    private static Intent createIntent(final Callback callback,
            final Handler handler)
    {
        final Intent intent = new Intent(ACTION_GET_TELEPHONY_IDENTIFIERS);

        final Bundle bundleWithResult = new Bundle();

        final ResultReceiver resultReceiver =
                new ResultReceiver(handler)
                {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle data)
                    {
                        // Null callback only logs; any code other than OK reports failure.
                        super.onReceiveResult(resultCode, data);

                        if (callback == null)
                        {
                            Log.e(TAG,
                                    "TelephonyIdentifiers: callback is null");
                        }
                        else if (ResultStatus.OK == resultCode)
                        {
                            // An OK result must carry a data bundle; sendResultGetAllSuccessful()
                            // always supplies one. The list is null if the bundle lacks the key,
                            // and is passed on unchanged.
                            final List<TelephonyIdentifier> idList =
                                    getTelephonyIdentifierList(data);

                            callback.
                            onGetTelephonyIdentifiersSuccessful(idList);
                        }
                        else
                        {
                            callback.onGetTelephonyIdentifiersFailed();
                        }
                    }
                };

        bundleWithResult.putParcelable(EXTRA_RESULT_RECEIVER, resultReceiver);
        intent.putExtras(bundleWithResult);
        intent.setPackage(COMPONENT_PACKAGE);

        return intent;
    }

    private static List<TelephonyIdentifier> getTelephonyIdentifierList(
            Bundle bundle)
    {
        // Without this class loader, unmarshalling the TelephonyIdentifier parcelables from a
        // bundle received from another process can fail to find the class.
        bundle.setClassLoader(TelephonyIdentifier.class.getClassLoader());

        return bundle.getParcelableArrayList(
                EXTRA_TELEPHONY_IDENTIFIERS_LIST);
    }

    /*
     * Reports the identifiers to the requester.
     */
    void sendResultGetAllSuccessful(List<TelephonyIdentifier> idList)
    {
        final Bundle bundleWithResults = new Bundle();

        // putParcelableArrayList needs an ArrayList, so the input is copied; later changes to
        // idList do not affect the reply. A null idList throws here.
        bundleWithResults.putParcelableArrayList(EXTRA_TELEPHONY_IDENTIFIERS_LIST,
                new ArrayList<TelephonyIdentifier>(idList));

        sendResponseToReceiver(ResultStatus.OK, bundleWithResults);
    }

    /*
     * Reports a failed request to the requester.
     */
    void sendResultGetAllFailed()
    {
        sendResponseToReceiver(ResultStatus.FAILURE);
    }
    
}
