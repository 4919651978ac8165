/*
 * Builds the start and stop monitoring broadcasts sent to the supervisor package and handles the
 * result path back to the caller. The requesting side puts its package name and, optionally, a
 * ResultReceiver into the intent. The receiving side reads the package name and calls one of the
 * sendResult methods on that same intent, which sends a code through the embedded receiver.
 * MonitoringResultReceiver then maps each code to the matching ResultCallback method on the given
 * handler.
 */
package com.ralvenex.myco.supervision;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

final class SupervisionIntent {

    static final String ACTION_SUPERVISION_MONITOR_START = "com.ralvenex.myco.supervision.action.MONITOR_START";
    static final String ACTION_SUPERVISION_MONITOR_STOP = "com.ralvenex.myco.supervision.action.MONITOR_STOP";
    /**
     * Extra keys read by both the requesting side and the receiving side, so they must stay
     * identical.
     */
    static final String EXTRA_RESULT_RECEIVER = "result";
    static final String EXTRA_PACKAGE_NAME = "package";
    private static final String SUPERVISOR_PACKAGE = "com.ralvenex.myco.supervisor";
    /**
     * Result codes are private because only sendResult and MonitoringResultReceiver, both in this
     * class, need to agree on them.
     */
    private static final int MONITORING_RESULT_CODE_STARTED = 100;
    private static final int MONITORING_RESULT_CODE_START_FAILED = 101;
    private static final int MONITORING_RESULT_CODE_STOPPED = 102;

    private SupervisionIntent() {
    }

    public static Intent createStartMonitorIntent(String packageName,
                                                  SupervisionMonitor.ResultCallback resultCallback,
                                                  Handler handler) {

        Intent intent = new Intent(ACTION_SUPERVISION_MONITOR_START);
        // Limits delivery of the broadcast to the supervisor package.
        intent.setPackage(SUPERVISOR_PACKAGE);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);

        // Without a callback no receiver is attached, so the later sendResult call finds no
        // receiver and sends nothing.
        if (resultCallback != null) {
            // The handler decides which thread runs the callback; with a null handler,
            // ResultReceiver calls onReceiveResult directly instead of posting it.
            intent.putExtra(EXTRA_RESULT_RECEIVER, new MonitoringResultReceiver(handler, resultCallback));
        }

        return intent;
    }

    public static Intent createStopMonitorIntent(String packageName,
                                                 SupervisionMonitor.ResultCallback resultCallback,
                                                 Handler handler) {

        Intent intent = new Intent(ACTION_SUPERVISION_MONITOR_STOP);
        intent.setPackage(SUPERVISOR_PACKAGE);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);

        if (resultCallback != null) {
            intent.putExtra(EXTRA_RESULT_RECEIVER, new MonitoringResultReceiver(handler, resultCallback));
        }

        return intent;
    }

    /**
     * Returns null when the intent carries no package extra.
     */
    public static String getPackageName(Intent intent) {
        return intent.getStringExtra(EXTRA_PACKAGE_NAME);
    }

    public static void sendResultMonitorStarted(Intent intent) {
        sendResult(intent, MONITORING_RESULT_CODE_STARTED);
    }

    public static void sendResultMonitorStartFailed(Intent intent) {
        sendResult(intent, MONITORING_RESULT_CODE_START_FAILED);
    }

    public static void sendResultMonitorStopped(Intent intent) {
        sendResult(intent, MONITORING_RESULT_CODE_STOPPED);
    }

    private static void sendResult(Intent intent, int resultCode) {
        // Expects an intent built by the create methods above, which always carry at least the
        // package extra.
        final Bundle bundle = intent.getExtras();
        ResultReceiver receiver = (ResultReceiver) bundle.get(EXTRA_RESULT_RECEIVER);
        if (receiver != null) {
            // Only the code is sent; no result data is passed to the callback.
            receiver.send(resultCode, null);
        }
    }

    private static class MonitoringResultReceiver extends ResultReceiver {

        private final SupervisionMonitor.ResultCallback mResultCallback;

        MonitoringResultReceiver(Handler handler, SupervisionMonitor.ResultCallback resultCallback) {
            super(handler);
            mResultCallback = resultCallback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Any code other than the three defined above is ignored.
            switch (resultCode) {
                case MONITORING_RESULT_CODE_STARTED:
                    mResultCallback.onStarted();
                    break;
                case MONITORING_RESULT_CODE_START_FAILED:
                    mResultCallback.onStartFailed();
                    break;
                case MONITORING_RESULT_CODE_STOPPED:
                    mResultCallback.onStopped();
                    break;
                default:
                    // left empty
            }
        }
    }
}
