package com.ralvenex.myco.telephony;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

/**
 * Class used for all types of requests related to VoIP registration.
 * 
 * <p>
 * All requests must be called within the context of an asynchronous operation.
 * The Handler is either specified in the method that calls the request
 * {@link #requestRegistration(Context, String, String, Callback,
 * Handler)} or created on the calling thread
 * {@link #requestRegistration(Context, String, String, Callback)}. Calling the
 * latter on a thread without a looper will cause an exception to be thrown.
 */
public class VoipRegistration extends TelephonyRequest
{
    /**
     * Interface for callbacks used in requesting VoIP registrations.
     * 
     * <p>
     * The methods are called to indicate the result of a registration
     * request. They are called on the Handler specified in
     * {@link #requestRegistration(Context, String, String, Callback,
     * Handler)}; if no handler is specified
     * {@link #requestRegistration(Context, String, String, Callback)}, they
     * are called on the Handler of the thread on which
     * {@link #requestRegistration(Context, String, String, Callback)} is
     * called. They may or may not be called on the UI thread.
     */
    public interface Callback
    {
        /** 
         * Successfully registered with the SIP server.
         */
        void onRegistrationSuccessful();

        /**
         * Failed registration with the SIP server.
         * 
         * @param errorCode the SIP error code indicating the registration 
         * failure cause
         */
        void onRegistrationFailed(int errorCode);
    }

    /**
     * Every registration request is sent with this action, whichever overload built it.
     */
    private static final String ACTION_VOIP_REGISTRATION =
            "com.ralvenex.myco.phonesip.action.USER_SIP_CREDENTIALS";

    /**
     * Unregistration uses a separate action, but matchIntentAction() maps both actions to
     * VoipRegistration.
     */
    private static final String ACTION_UNREGISTER_VOIP =
            "com.ralvenex.myco.phonesip.action.UNREGISTER";

    private static final String COMPONENT_PACKAGE = "com.ralvenex.myco.phonesip";
    
    private static final String CHANGE_CONFIGURATION_COMPONENT_SERVICE_CLASS = 
            "com.ralvenex.myco.phonesip.VoipRegistrationService";

    private static final String EXTRA_SIP_PASSWORD =
            "com.ralvenex.myco.phonesip.extra.UserSipPassword";

    private static final String EXTRA_SIP_AUTH_ID =
            "com.ralvenex.myco.phonesip.extra.UserSipAuthId";

    private static final String EXTRA_SIP_ENDPOINT_ID =
            "com.ralvenex.myco.phonesip.extra.UserSipEndpointId";

    private static final String EXTRA_SIP_ERROR_CODE =
            "com.ralvenex.myco.telephony.SipErrorCode";

    /**
     * These fields are set only by the Bundle constructor and stay null when a key is absent.
     */
    private String mEndpointId;

    private String mPassword;

    private String mAuthId;

    /**
     * Gets the endpointId parameter extracted from the provided bundle.
     * 
     * @return the string representing  the endpointId or null if the bundle
     * does not contain this information
     */
    String getEndpointId()
    {
        return mEndpointId;
    }

    /**
     * Gets the password parameter extracted from the provided bundle.
     * 
     * @return the string representing the password  or null if the bundle does
     * not contain this information
     */
    String getPassword()
    {
        return mPassword;
    }

    /**
     * Gets the authorization id extracted from the provided bundle.
     * 
     * @return the string representing the auth id or null if the bundle does
     * not contain this information
     */
    String getAuthId()
    {
        return mAuthId;
    }

    /**
     * Creates an instance using the supplied request Bundle.
     * 
     * @param bundle the request extras
     */
    VoipRegistration(Bundle bundle)
    {
        // A key that is present but mapped to null or a non-string value still leaves the field
        // null.
        if (bundle.containsKey(EXTRA_SIP_ENDPOINT_ID))
        {
            mEndpointId = bundle.getString(EXTRA_SIP_ENDPOINT_ID);
        }

        if (bundle.containsKey(EXTRA_SIP_PASSWORD))
        {
            mPassword = bundle.getString(EXTRA_SIP_PASSWORD);
        }

        if (bundle.containsKey(EXTRA_SIP_AUTH_ID))
        {
            mAuthId = bundle.getString(EXTRA_SIP_AUTH_ID);
        }
    }

    /**
     * Request VoIP service registration using the default handler (that is, on
     * the Handler object associated with the calling thread).
     * 
     * @param context the context to send the request from
     * @param endpointId the endpoint ID used in logging on to the VoIP side of
     *            the service
     * @param password password or null if no password is used
     * @param callback the callback to be called with the result of the
     *            registration operation
     */
    public static void requestRegistration(Context context, String endpointId,
            String password, Callback callback)
    {
        sendIntent(context, createIntent(endpointId, password, callback));
    }

    /**
     * Request VoIP service registration using the default handler (that is, on
     * the Handler object associated with the calling thread).
     * 
     * @param context the context to send the request from
     * @param credentials the VoIP credentials to be used in registering with the
     *            SIP server
     * @param callback the callback to be called with the result of the
     *            registration operation
     * 
     * @see Callback
     * @see VoipCredentials
     */
    public static void requestRegistration(Context context, VoipCredentials
            credentials, Callback callback)
    {
        // The Handler is created on the calling thread, so this throws on a thread without a
        // looper.
        final Handler looperHandler = new Handler();

        sendIntent(context, createIntent(credentials, callback, looperHandler));
    }

    /**
     * Request VoIP service registration.
     * 
     * @param context the context to send the request from
     * @param endpointId the endpoint ID used in logging on to the VoIP side of
     *            the service
     * @param password password or null if no password is used
     * @param callback the callback to be called with the result of the
     *            registration operation
     * @param handler the Handler on which the callback should be called
     */
    public static void requestRegistration(Context context, String endpointId,
            String password, Callback callback, Handler handler)
    {
        sendIntent(context,
                createIntent(endpointId, password, callback, handler));
    }

    /**
     * Request VoIP service registration.
     * 
     * @param context the context to send the request from
     * @param credentials the VoIP credentials to be used in registering with the
     *            SIP server
     * @param callback the callback to be called with the result of the
     *            registration operation
     * @param handler the Handler on which the callback should be called
     * 
     * @see Callback
     * @see VoipCredentials
     */
    public static void requestRegistration(Context context, VoipCredentials
            credentials, Callback callback, Handler handler)
    {
        sendIntent(context, createIntent(credentials, callback, handler));
    }

    /**
     * The intent has no extras and no result receiver, so no result ever reaches the caller.
     */
    public static void unregister(Context context)
    {
        final Intent intent = new Intent(ACTION_UNREGISTER_VOIP);
        
        intent.setPackage(COMPONENT_PACKAGE);
        sendIntent(context, intent);
    }

    /*
     * Whether the action is a registration or unregistration request.
     */
    static boolean matchIntentAction(String action)
    {
        return ACTION_VOIP_REGISTRATION.equals(action) ||
                ACTION_UNREGISTER_VOIP.equals(action);
    }

    /**
     * An explicit copy targets the service. If startService returns null, the original
     * package-scoped intent is broadcast instead.
     */
    private static void sendIntent(Context context, Intent intent)
    {
        final Intent intentForService = new Intent(intent);

        intentForService.setClassName(COMPONENT_PACKAGE, 
                CHANGE_CONFIGURATION_COMPONENT_SERVICE_CLASS);

        final ComponentName componentName = context.
                startService(intentForService);

        // Fall back to a broadcast when the service could not be started
        if (componentName == null)
        {
            context.sendBroadcast(intent);
        }
    }

    private static Intent createIntent(String endpointId, String password,
            Callback callback)
    {
        // Binds the callback to the calling thread's looper; this throws on a thread without a
        // looper.
        final Handler looperHandler = new Handler();

        return createIntent(endpointId, password, callback, looperHandler);
    }
    
    /**
     * credentials must not be null. A null auth ID is still put as a key, so the Bundle
     * constructor sees the key and reads null.
     */
    private static Intent createIntent(VoipCredentials credentials,
            Callback callback, Handler handler)
    {
        final Intent intent = createIntent(callback, handler);

        intent.putExtra(EXTRA_SIP_ENDPOINT_ID, credentials.getEndpointId());
        intent.putExtra(EXTRA_SIP_PASSWORD, credentials.getPassword());
        intent.putExtra(EXTRA_SIP_AUTH_ID, credentials.getAuthId());

        return intent;
    }

    /**
     * No auth ID extra is added, so the Bundle constructor leaves mAuthId null.
     */
    private static Intent createIntent(String endpointId, String password,
            Callback callback, Handler handler)
    {
        final Intent intent = createIntent(callback, handler);

        intent.putExtra(EXTRA_SIP_ENDPOINT_ID, endpointId);
        intent.putExtra(EXTRA_SIP_PASSWORD, password);

        return intent;
    }
    
    /**
     * Builds the base intent with the result receiver; the overloads then add credentials.
     */
    private static Intent createIntent(final Callback callback,
            final Handler handler)
    {
        final Intent intent = new Intent(ACTION_VOIP_REGISTRATION);

        final Bundle bundleWithResult = new Bundle();

        final ResultReceiver resultReceiver = 
                new ResultReceiver(handler)
                {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle data)
                    {
                        super.onReceiveResult(resultCode, data);

                        // Null callback only logs; any code other than OK reports failure with a
                        // SIP error code.
                        if(callback == null)
                        {
                            Log.e(TAG, "VoipRegistration: callback is null");
                        }
                        else if(ResultStatus.OK == resultCode)
                        {
                            callback.onRegistrationSuccessful();
                        }
                        else
                        {
                            // A failure result must carry a data bundle;
                            // sendResultRegistrationFailed() always supplies one.
                            final int errorCode = 
                                    getSipErrorCodeFromBundle(data);

                            callback.onRegistrationFailed(errorCode);
                        }
                    }
                };

        bundleWithResult.putParcelable(EXTRA_RESULT_RECEIVER, resultReceiver);
        intent.putExtras(bundleWithResult);
        // Restricts delivery to the phonesip package for both the service and the broadcast
        // fallback.
        intent.setPackage(COMPONENT_PACKAGE);

        return intent;
    }

    /**
     * Returns 0 when the bundle has no error code.
     */
    private static int getSipErrorCodeFromBundle(Bundle bundle)
    {
        return bundle.getInt(EXTRA_SIP_ERROR_CODE);
    }

    /*
     * Reports a successful registration to the requester.
     */
    void sendResultRegistrationSuccessful()
    {
        sendResponseToReceiver(ResultStatus.OK);
    }

    /*
     * Reports a failed registration with its SIP error code to the requester.
     */
    void sendResultRegistrationFailed(int errorCode)
    {
        // The error code travels in the result bundle and is read back by
        // getSipErrorCodeFromBundle().
        final Bundle bundleWithResults = new Bundle();

        bundleWithResults.putInt(EXTRA_SIP_ERROR_CODE, errorCode);

        sendResponseToReceiver(ResultStatus.FAILURE, bundleWithResults);
    }
}
