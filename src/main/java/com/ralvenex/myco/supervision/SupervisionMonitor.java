package com.ralvenex.myco.supervision;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Allows requesting supervision monitoring (for the calling component) to be started/stopped
 * by the OEM.
 */
public final class SupervisionMonitor {

    /**
     * Passed as receiverPermission, so only receivers holding this permission get the broadcast.
     */
    private static final String SUPERVISE_APP_PERMISSION = "com.ralvenex.myco.permission.SUPERVISE_APP";

    private SupervisionMonitor() {
        // don't construct
    }

    /**
     * Callbacks for result of monitoring request.
     */
    public interface ResultCallback {
        void onStarted();

        void onStartFailed();

        void onStopped();
    }

    /**
     * Starts monitoring supervision state of the calling application.
     * <p>
     * The result callback will be sent back on the same thread.
     *
     * @param resultCallback callback for status changes
     */
    public static void startMonitoring(Context context, ResultCallback resultCallback) {
        // new Handler() uses the calling thread's Looper and throws if that thread has none.
        startMonitoring(context, resultCallback, new Handler());
    }

    /**
     * Starts monitoring supervision state of the calling application.
     * <p>
     * The provided handler will be used to send result callback.
     *
     * @param resultCallback callback for status changes
     * @param resultCallbackHandler handler used for posting result callback
     */
    public static void startMonitoring(Context context, ResultCallback resultCallback,
                                       Handler resultCallbackHandler) {
        // The caller's own package name tells the supervisor which app to monitor.
        final Intent intent = SupervisionIntent.createStartMonitorIntent(
                context.getPackageName(),
                resultCallback,
                resultCallbackHandler);
        // The broadcast is fire-and-forget. A result arrives only if a callback was given and the
        // supervisor answers.
        context.sendBroadcast(intent, SUPERVISE_APP_PERMISSION);
    }

    /**
     * Stops monitoring supervision state of the calling application.
     * <p>
     * The result callback will be sent back on the same thread.
     *
     * @param resultCallback callback for status changes
     */
    public static void stopMonitoring(Context context, ResultCallback resultCallback) {
        // Same Looper requirement as startMonitoring.
        stopMonitoring(context, resultCallback, new Handler());
    }

    /**
     * Stops monitoring supervision state of the calling application.
     * <p>
     * The provided handler will be used to send result callback.
     *
     * @param resultCallback callback for status changes
     * @param resultCallbackHandler handler used for posting result callback
     */
    public static void stopMonitoring(Context context, ResultCallback resultCallback,
                                      Handler resultCallbackHandler) {
        final Intent intent = SupervisionIntent.createStopMonitorIntent(context.getPackageName(),
                resultCallback, resultCallbackHandler);
        context.sendBroadcast(intent, SUPERVISE_APP_PERMISSION);
    }
}
