/*
 * Bound service that gives every client the same SupervisionMonitorHandler. The handler is built
 * once, in onCreate. Its listener class is named in the app's manifest meta-data under
 * SUPERVISION_LISTENER_KEY and is created by reflection through its public no-argument
 * constructor. Any lookup or creation failure leaves the listener null, so supervision calls are
 * accepted but reach no listener.
 */
package com.ralvenex.myco.supervision;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

public class SupervisionMonitorService extends Service {
    private static final String TAG = "MonitorService";
    static final String SUPERVISION_LISTENER_KEY = "com.ralvenex.myco.supervision.SUPERVISION_LISTENER";

    private SupervisionMonitorHandler mSupervisionMonitorHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per service instance, before any onBind call, so all bound clients share one
        // handler and one listener.
        mSupervisionMonitorHandler = createSupervisionMonitorHandler();
    }

    @Override
    public void onDestroy() {
        mSupervisionMonitorHandler = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null once onDestroy has cleared the handler.
        return mSupervisionMonitorHandler;
    }

    SupervisionMonitorHandler createSupervisionMonitorHandler() {
        return new SupervisionMonitorHandler(this, createSupervisionListener());
    }

    SupervisionListener createSupervisionListener() {
        // Starts as an empty string so the failure log below has a value even if the lookup fails
        // before the meta-data is read.
        String supervisionListener = "";
        try {
            ApplicationInfo appInfo =
                    getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // With no meta-data bundle at all, the method falls through and returns null without
            // logging.
            if (appInfo != null && appInfo.metaData != null) {
                supervisionListener = appInfo.metaData.getString(SUPERVISION_LISTENER_KEY);
                if(TextUtils.isEmpty(supervisionListener)) {
                    Log.i(TAG,
                            String.format("No %s meta-data defined in manifest. Client will NOT receive supervision callbacks.",
                            SUPERVISION_LISTENER_KEY));
                    return null;
                }
                // The named class must have a public no-argument constructor and implement
                // SupervisionListener; otherwise reflection or the cast throws, and the exception
                // is caught below.
                return SupervisionListener.class.cast(
                        Class.forName(supervisionListener).getConstructor().newInstance());
            }

        } catch (InstantiationException | InvocationTargetException | NoSuchMethodException
                | PackageManager.NameNotFoundException | IllegalAccessException | ClassNotFoundException
                | ClassCastException e) {
            // Logs the class name with the exception message, then falls through to return null.
            Log.e(TAG, String.format("Failed to instantiate class \"%s\"\n\n%s", supervisionListener, e.getMessage()));
        }
        return null;
    }
}
