package com.ralvenex.myco.movement;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Provides the {@link MovementManager} to the parts of an application.
 * <p>
 * {@link #getMovementManager(Context, MovementManagerReceiver)} binds locally to the {@link MovementDetectionService}
 * and, once the service is connected, either:
 * <ul>
 * <li><b>supported:</b> returns the {@link MovementManager} implementation through
 * {@link MovementManagerReceiver#onReceiveMovementManager(MovementManager)}, or</li>
 * <li><b>not supported:</b> calls {@link MovementManagerReceiver#onNotSupported()}.</li>
 * </ul>
 * <p>
 * In the case a caller is waiting for a {@link MovementManager} it will not be notified until logic in the
 * {@link MovementDetectionHandler} completes.
 */
@SuppressWarnings("WeakerAccess")
public final class MovementManagerProvider {

    /**
     * Private logger.
     */
    private static final Logger LOG = new Logger("MovementManagerProvider");

    /**
     * For thread synchronization.
     */
    private static final Object LOCK = new Object();

    /**
     * A weak reference for one instance as cached.
     */
    private static WeakReference<MovementManagerProvider> sCachedInstance = null;

    /**
     * A queue with the interfaces that should receive the {@link MovementManager} implementation.
     */
    private final Queue<MovementManagerReceiver> mReceivers = new LinkedList<MovementManagerReceiver>();

    /**
     * The {@link MovementManagerImpl}.
     */
    private MovementManagerImpl mMovementManager = null;

    /**
     * The {@link MovementManagerReceiver}.
     */
    public interface MovementManagerReceiver {
        /**
         * Provides the {@link MovementManager} implementation.
         * @param aMovementManager the {@link MovementManager} implementation
         */
        void onReceiveMovementManager(MovementManager aMovementManager);

        /**
         * Called when man-down/no-movement aren't supported on the device.
         */
        void onNotSupported();
    }

    /**
     * A "generally" singleton holder and locally bound service connector...
     *
     * @param aContext the {@link Context}.
     * @param aMovementManagerReceiver the receiving {@link MovementManagerReceiver}
     */
    private MovementManagerProvider(Context aContext, MovementManagerReceiver aMovementManagerReceiver) {
        // The receiver is queued before binding so the result of this bind reaches it.
        synchronized (mReceivers) {
            mReceivers.add(aMovementManagerReceiver);
        }

        // The application context ties the binding to the application rather than to the caller's
        // component.
        MovementDetectionService.bindLocally(aContext.getApplicationContext(), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName aName, IBinder aService) {
                LOG.i("onServiceConnected - locally bound");
                // null when the binder came from another process or the service was already
                // destroyed. Receivers then stay queued unanswered.
                MovementDetectionHandler mdh = MovementDetectionService.fromLocalBinder(aService);
                if (null != mdh) {
                    synchronized (mReceivers) {
                        // Set under the mReceivers lock, so getInstance either sees it and
                        // requests notification, or defers to this path.
                        mMovementManager = new MovementManagerImpl(mdh);
                        // Every receiver queued so far is drained by one notifyConnected call on
                        // the handler thread.
                        mMovementManager.connectProvider(MovementManagerProvider.this);
                    }
                }
                else {
                    LOG.e("Can't get locally bound service. This should not be possible!");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName aName) {
                LOG.w("Local service disconnected. Did not expect that..");
            }
        });
    }

    /**
     * Returns the {@link MovementManager}.
     *
     * @param aContext the {@link Context}.
     * @param aMovementManagerReceiver the receiving {@link MovementManagerReceiver}
     */
    public static void getMovementManager(Context aContext, MovementManagerReceiver aMovementManagerReceiver) {
        // LOCK guards sCachedInstance. The anonymous ServiceConnection references this provider,
        // which keeps it reachable while that connection is held.
        synchronized (LOCK) {
            MovementManagerProvider instance = getCachedInstance();
            if (null != instance) {
                LOG.i("Returning the cached instance.");
                instance.getInstance(aMovementManagerReceiver);
            }
            else {
                // A new provider, with a new local bind, is created whenever the cached one is
                // gone or was collected.
                sCachedInstance = new WeakReference<MovementManagerProvider>(new MovementManagerProvider(aContext,
                        aMovementManagerReceiver));
            }
        }
    }

    /**
     * Exposed for testing.
     * @return the cached instance
     */
    static MovementManagerProvider getCachedInstance() {
        MovementManagerProvider mmp = null;
        if (null != sCachedInstance) {
            mmp = sCachedInstance.get();
        }
        return mmp;
    }

    /**
     * Exposed for testing.
     */
    static void clearCachedInstance() {
        if (null != sCachedInstance) {
            // Only the referent is cleared, so getCachedInstance() returns null and the next
            // request binds again.
            sCachedInstance.clear();
        }
    }

    /**
     * Handles a request for a {@link MovementManager}.
     * 
     * @param aMovementManagerReceiver
     *            the {@link MovementManagerReceiver}
     */
    private void getInstance(MovementManagerReceiver aMovementManagerReceiver) {
        synchronized (mReceivers) {
            mReceivers.add(aMovementManagerReceiver);
            if (null != mMovementManager) {
                // Each request queues its own notification. Receivers drained by an earlier one
                // simply find an empty queue here.
                mMovementManager.connectProvider(this);
            }
            else {
                /*
                 * Defer it. Just add it as a receiver and wait for the service bind to take care of it.
                 */
                LOG.d("No local binding yet, waiting for it.");
            }
        }
    }

    /**
     * Returns the {@link MovementManager} to the caller. This is called through the {@link MovementDetectionHandler}
     * and will be done in a handler/thread-safe way.
     * 
     * @param aConnected
     *            <code>true</code> if the provider should be notified about an established connection and
     *            <code>false</code> if the connection attempt failed.
     */
    void notifyConnected(boolean aConnected) {
        synchronized (mReceivers) {

            /*
             * Don't cancel when one of the clients crashes. Just log it.
             * 
             * The ManagerReceiver is removed once it has been notified.
             */
            MovementManagerReceiver mmr = mReceivers.poll();
            while (null != mmr) {
                try {
                    if (aConnected) {
                        // When aConnected is true this is the manager created in
                        // onServiceConnected, shared by all receivers.
                        mmr.onReceiveMovementManager(mMovementManager);
                    }
                    else {
                        mmr.onNotSupported();
                    }
                }
                catch (Throwable t) {
                    LOG.e(t, "Uncaught exception in callback.");
                }
                mmr = mReceivers.poll();
            }
        }
    }
}
