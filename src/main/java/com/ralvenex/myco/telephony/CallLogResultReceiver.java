package com.ralvenex.myco.telephony;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Final receiver of the ordered clear call log broadcast; it runs after all other receivers.
 */
class CallLogResultReceiver extends BroadcastReceiver
{
    private static final String TAG = "CallLog";

    /*
     * Called once the ordered clear call log broadcast has been delivered.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final int resultCode = getResultCode();

        // Continue only if no one else has handled the request
        if (Activity.RESULT_OK != resultCode)
        {
            // The copy keeps the action and extras, including the result receiver, so the service
            // replies to the original callback.
            final Intent intentToMyDialerService = new Intent(intent);

            intentToMyDialerService.setClassName(CallLog.COMPONENT_PACKAGE,
                    CallLog.COMPONENT_SERVICE_CLASS);

            final ComponentName componentName =
                    context.startService(intentToMyDialerService);

            // startService returns null when the service cannot be found; this is only logged.
            if (componentName == null)
            {
                Log.e(TAG, "Failed to clear the call log.");
            }
        }
    }
}
