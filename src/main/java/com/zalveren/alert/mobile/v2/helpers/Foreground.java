/*
 * Keeps one activity lifecycle listener for the whole application. The first call to init creates
 * it and registers it with the Application, and later calls only hand back the stored instance.
 * Because init is synchronized on the class, two threads calling it at the same time cannot both
 * see a null instance and register two listeners.
 */
package com.zalveren.alert.mobile.v2.helpers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered once on the application for the activity lifecycle callbacks.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    /**
     * Set only inside init, under the class lock, and never cleared. A later init with a different
     * Application therefore returns the instance registered on the first one, without registering
     * it again.
     */
    private static Foreground instance = null;

    /**
     * Registers the tracker once; later calls return the same instance.
     */
    public static synchronized Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
