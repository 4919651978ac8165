package com.ralvenex.myco.supervision;

import android.content.Context;

/**
 * Receives the supervision callbacks of {@link SupervisionMonitorService}. The implementing class is named in the
 * manifest meta-data "com.ralvenex.myco.supervision.SUPERVISION_LISTENER" and needs a public no-argument constructor.
 */
public interface SupervisionListener {

    /**
     * Called on a binder thread when the supervision of this application has been started.
     */
    void onSupervisionStarted(Context context);
}
