/*
 * Binder object the monitor service hands to clients; when a remote caller reports supervision
 * started, it passes the stored context to the listener, if one exists.
 */
package com.ralvenex.myco.supervision;

import android.content.Context;

public class SupervisionMonitorHandler extends ISupervisee.Stub {
    private Context mContext;
    private SupervisionListener mListener;

    SupervisionMonitorHandler(Context context, SupervisionListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    public void onSupervisionStarted() {
        if (mListener != null) {
            mListener.onSupervisionStarted(mContext);
        }
    }
}
