package com.ralvenex.myco.ptt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Helper class for sending intents to Phone to control PTT call. Fires service intents */
public final class PttCallController {

    private static final String TAG = PttCallController.class.getSimpleName();

    public static final String ACTION_TAKE_SESSION =
            "com.android.dialer.action.PTT_TAKE_SESSION";

    public static final String ACTION_RELEASE_SESSION =
            "com.android.dialer.action.PTT_RELEASE_SESSION";

    public static final String COMPONENT_SERVICE_CLASS = "com.ralvenex.myco.ptt.PttCallService";
    public static final String COMPONENT_PACKAGE = "com.android.dialer";

    /**
     * startService needs an explicit component. This one points at PttCallService in the dialer
     * package.
     */
    public static final ComponentName SERVICE_COMPONENT =
            new ComponentName(COMPONENT_PACKAGE, COMPONENT_SERVICE_CLASS);

    private PttCallController() {
        // don't construct
    }

    /**
     * Controls the started/stopped state of a PTT session. Fires a PTT (service) intent to start a
     * floating call or change into this state of a started PTT call
     *
     * <p>TODO: What shall happen in case service does not exist? Would be nice to see - ever hear a
     * floating call to be present?
     *
     * <p>TODO: sanity check - will owner of call be able to click in deactivate button --- think
     * about Test case
     *
     * @param context context
     * @param shallBeTalking true - PTT shall be taken, false - not taken
     */
    public static void startTalking(final Context context, boolean shallBeTalking) {
        // Both states go to the same service. Only the action differs: take the session for true,
        // release it for false.
        Intent ptt = new Intent(shallBeTalking ? ACTION_TAKE_SESSION : ACTION_RELEASE_SESSION);
        ptt.setComponent(SERVICE_COMPONENT);

        // startService returns null when no such service is found. This is only logged, and the
        // caller gets no result.
        if (context.startService(ptt) == null) {
            Log.e(TAG, "Can't send control PTT call event. Check the service exists: " + ptt
                    .getComponent());
        }
    }
}
