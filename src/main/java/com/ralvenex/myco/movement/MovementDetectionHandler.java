package com.ralvenex.myco.movement;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the movement detection logic on its own {@link HandlerThread}: binding to the remote service, connecting
 * {@link MovementManagerProvider}s and delivering events to the {@link MovementListener}.
 */
class MovementDetectionHandler implements Handler.Callback, MovementConnectionListener {

    /**
     * Private logger.
     */
    private static final Logger LOG = new Logger("MovementDetectionHandler");

    /**
     * The delay before retrying a failed bind.
     */
    static final int BIND_DELAY_MS = 1000;

    /**
     * The wakelock timeout.
     */
    private static final int WAKELOCK_TIMEOUT_MS = 10000;

    /**
     * Internal message codes.
     */
    private static final int EM_BIND_SERVICE = 0;
    /**
     * These codes are the only values onHandleMessage dispatches and must stay distinct. Any other
     * code is reported as unhandled.
     */
    private static final int EM_REBIND_SERVICE = 1;
    private static final int EM_SERVICE_CONNECTED = 2;
    private static final int EM_CONNECT_PROVIDER = 3;
    private static final int EM_MAN_DOWN_DETECTED = 4;
    private static final int EM_MAN_UP_DETECTED = 5;
    private static final int EM_NO_MOVEMENT_DETECTED = 6;
    private static final int EM_MOVEMENT_DETECTED = 7;

    /**
     * Container holding {@linkplain MovementManagerProvider} objects while waiting for the bind connection to be
     * established.
     */
    private final List<MovementManagerProvider> mConnectingProviders = new ArrayList<MovementManagerProvider>();

    /**
     * The application {@link Context}.
     */
    private final Context mContext;

    /**
     * The {@link MovementListener}.
     */
    private final MovementListener mMovementListener;

    /**
     * The {@link Handler}.
     */
    private Handler mHandler = null;

    /**
     * The private {@link MovementConnection}.
     */
    private MovementConnection mMovementConnection = null;

    /**
     * The partial wakelock acquired for events received from the movement detection service.
     */
    private PowerManager.WakeLock mMovementWakeLock = null;

    /**
     * Set if the initial bind attempt fails.
     */
    private boolean mInitialBindFailed = false;

    /**
     * The only constructor.
     * 
     * @param aContext
     *            the {@link Context}
     * @param aMovementListener
     *            the {@link MovementListener}
     */
    MovementDetectionHandler(Context aContext, MovementListener aMovementListener) {
        mContext = aContext;
        mMovementListener = aMovementListener;
    }

    /**
     * Starts the {@link HandlerThread}.
     */
    void start() {
        // All messages run one at a time on this background thread, so the bind state and provider
        // list change without locks.
        HandlerThread ht = new HandlerThread("MovementDetectionServiceThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        ht.start();
        // queue* calls made before this point, or after stop(), find no handler and are only
        // logged.
        mHandler = new Handler(ht.getLooper(), this);

        // One partial wakelock is shared by all movement events. Its releases happen in the
        // onHandle*Detected methods.
        mMovementWakeLock = createWakeLock();
    }

    /**
     * Stops the {@link HandlerThread}.
     */
    void stop() {
        if (null != mHandler) {
            Looper looper = mHandler.getLooper();

            // remove all callbacks to prevent onHandleMessage() from being called
            mHandler.removeCallbacksAndMessages(null);

            try {
                // Waiting for the thread to end means no message is still running when
                // mMovementConnection is unbound and cleared below.
                looper.quit();
                looper.getThread().join();
                mHandler = null;
            }
            catch (InterruptedException e) {
                // The handler is cleared even when the wait is interrupted, so later queue calls
                // are dropped.
                mHandler = null;
            }
        }
        else {
            LOG.w("No handler, can't stop.");
            return;
        }

        // Only reached when a handler existed. Calling stop() twice returns early at the warning
        // above.
        if (null != mMovementConnection) {
            mMovementConnection.unbind();
            mMovementConnection = null;
        }
    }

    /**
     * Returns the {@link Looper} of the {@link HandlerThread}.
     * 
     * @return the {@link Looper} or <code>null</code>
     */
    Looper getLooper() {
        return (null != mHandler) ? mHandler.getLooper() : null;
    }

    /**
     * Creates the {@link MovementConnection}. Exposed for testing.
     * 
     * @return The {@link MovementConnection}
     */
    MovementConnection createMovementConnection() {
        return new MovementConnection(mContext, this);
    }

    /**
     * Creates the partial {@link PowerManager.WakeLock}. Exposed for testing.
     * 
     * @return The {@link PowerManager.WakeLock}
     */
    PowerManager.WakeLock createWakeLock() {
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MovementDetectionService:MovementEvent");
    }

    /**
     * {@inheritDoc}
     * <p>
     * Calls {@link #onHandleMessage(Message)} in a try block to catch unexpected (mostly RuntimeExceptions and similar)
     * errors.
     * 
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(Message aMessage) {
        boolean handled;
        try {
            handled = onHandleMessage(aMessage);
        }
        catch (Throwable e) {
            // Keep the handler thread alive whatever goes wrong while handling a message.
            handled = false;
            LOG.e(e, "Uncaught exception in handler.");
        }
        return handled;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Called by the {@link MovementConnection}. Attempt to rebind.
     * 
     * @see com.ralvenex.myco.movement.MovementConnectionListener#onBindingDied()
     */
    @Override
    public void onBindingDied() {
        LOG.w("MovementConnection - onBindingDied, trying to rebind.");
        // This queues an unbind followed by a bind that may retry once after BIND_DELAY_MS.
        queueRebindService();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Called by the {@link MovementConnection} when binding is not supported. Only logged.
     * 
     * @see com.ralvenex.myco.movement.MovementConnectionListener#onNullBinding()
     */
    @Override
    public void onNullBinding() {
        LOG.w("MovementConnection - onNullBinding, binding is not supported.");
    }

    /**
     * {@inheritDoc}
     * 
     * @see MovementConnectionListener#onServiceConnected()
     */
    @Override
    public void onServiceConnected() {
        LOG.i("MovementConnection - onServiceConnected");
        // The callback arrives on the connection's thread. Providers are notified on the handler
        // thread instead.
        queueServiceConnected();
    }

    /**
     * {@inheritDoc}
     * 
     * @see MovementConnectionListener#onServiceDisconnected()
     */
    @Override
    public void onServiceDisconnected() {
        LOG.w("MovementConnection - onServiceDisconnected, waiting for it to be reconnected.");
    }

    /**
     * Queues an event that requests {@link #onHandleBindService(boolean)}.
     * 
     * @param aDelay
     *            if <code>true</code> apply a delay
     */
    void queueBindService(boolean aDelay) {
        LOG.d("queueBindService(aDelay = %b)", aDelay);
        if (null != mHandler) {
            if (aDelay) {
                // A delayed send keeps any pending bind messages. An immediate send first removes
                // them, both delayed and queued, so only one runs.
                mHandler.sendEmptyMessageDelayed(EM_BIND_SERVICE, BIND_DELAY_MS);
            }
            else {
                mHandler.removeMessages(EM_BIND_SERVICE);
                mHandler.sendEmptyMessage(EM_BIND_SERVICE);
            }
        }
        else {
            LOG.e("No handler. Won't queue anything.");
        }
    }

    /**
     * Queues an event that requests {@link #onHandleUnbindService()} and {@link #onHandleBindService(boolean)}.
     */
    void queueRebindService() {
        LOG.d("queueRebindService()");
        if (null != mHandler) {
            // Queued without removing other messages, so a rebind may follow a bind already
            // pending.
            mHandler.sendEmptyMessage(EM_REBIND_SERVICE);
        }
        else {
            LOG.e("No handler. Won't queue anything.");
        }
    }

    /**
     * Queues an event that requests {@link #onHandleServiceConnected()}.
     */
    void queueServiceConnected() {
        LOG.d("queueServiceConnected()");
        if (null != mHandler) {
            mHandler.sendEmptyMessage(EM_SERVICE_CONNECTED);
        }
        else {
            LOG.e("No handler. Won't queue anything.");
        }
    }

    /**
     * Queues an event that requests {@link #onHandleConnectProvider(MovementManagerProvider)}.
     */
    void queueConnectMovementManager(MovementManagerProvider aProvider) {
        // aProvider must not be null, or toString() throws on the caller's thread.
        LOG.d("queueConnectMovementManager(aProvider = %s)", aProvider.toString());
        if (null != mHandler) {
            mHandler.obtainMessage(EM_CONNECT_PROVIDER, aProvider).sendToTarget();
        }
        else {
            LOG.e("No handler. Won't queue anything.");
        }
    }

    /**
     * Acquires the wakelock and queues an event to request the given operation on the {@link MovementListener}. If the
     * listener is not defined or no handler nothing happens and the function returns <code>false</code>.
     * 
     * @param aType
     *            the type for logging ("Man-down", etc)
     * @param aEvent
     *            the internal event that requests the operation
     * 
     * @return {@code true} if an event was queued
     */
    private boolean acquireWakelockAndQueueEvent(String aType, int aEvent) {
        // The wakelock is taken before queuing, so the device stays awake until the handler runs
        // the event. The 10000 ms timeout caps the hold if it never runs.
        if (null != mMovementWakeLock) {
            mMovementWakeLock.acquire(WAKELOCK_TIMEOUT_MS);
        }

        boolean queued = false;
        if (null == mMovementListener) {
            // Without a listener no event is queued. The wakelock is then released below, leaving
            // every acquire matched by one release.
            LOG.e(aType + " - No MovementListener, client will not be notified.");
        }
        else if (null != mHandler) {
            // This returns false once the looper is quitting, and that also leads to the immediate
            // release.
            queued = mHandler.sendEmptyMessage(aEvent);
        }
        else {
            LOG.e(aType + " - No handler. Won't queue anything.");
        }

        // Every path that doesn't hand the event to the handler releases here. A queued event
        // releases in its onHandle*Detected method.
        if (!queued && (null != mMovementWakeLock)) {
            mMovementWakeLock.release();
        }

        return queued;
    }

    /**
     * Queues an event that requests {@link #onHandleManDownDetected()}.
     */
    boolean queueManDownDetected() {
        LOG.d("queueManDownDetected()");
        return acquireWakelockAndQueueEvent("Man-down", EM_MAN_DOWN_DETECTED);
    }

    /**
     * Queues an event that requests {@link #onHandleManUpDetected()}.
     */
    boolean queueManUpDetected() {
        LOG.d("queueManUpDetected()");
        return acquireWakelockAndQueueEvent("Man-up", EM_MAN_UP_DETECTED);
    }

    /**
     * Queues an event that requests {@link #onHandleNoMovementDetected()}.
     */
    boolean queueNoMovementDetected() {
        LOG.d("queueNoMovementDetected()");
        return acquireWakelockAndQueueEvent("No-movement", EM_NO_MOVEMENT_DETECTED);
    }

    /**
     * Queues an event that requests {@link #onHandleMovementDetected()}.
     */
    boolean queueMovementDetected() {
        LOG.d("queueMovementDetected()");
        return acquireWakelockAndQueueEvent("Movement", EM_MOVEMENT_DETECTED);
    }

    /**
     * Returns the private {@link MovementConnection}.
     * 
     * @return the private {@link MovementConnection}
     */
    MovementConnection getMovementConnection() {
        return mMovementConnection;
    }

    /**
     * Handles events.
     * 
     * @param aMessage
     *            the message
     * @return <code>true</code> if the message was handled
     */
    private boolean onHandleMessage(Message aMessage) {
        LOG.d("onHandleMessage(aMessage.what = %d)", aMessage.what);

        boolean handled = true;
        switch (aMessage.what) {
            case EM_BIND_SERVICE:
                // The first bind does not retry. A failure answers waiting providers with false.
                onHandleBindService(false);
                break;

            case EM_REBIND_SERVICE:
                // Unbinding first clears mMovementConnection, so the bind below creates a fresh
                // connection.
                onHandleUnbindService();
                onHandleBindService(true);
                break;

            case EM_SERVICE_CONNECTED:
                onHandleServiceConnected();
                break;

            case EM_CONNECT_PROVIDER:
                onHandleConnectProvider((MovementManagerProvider)aMessage.obj);
                break;

            case EM_MAN_DOWN_DETECTED:
                onHandleManDownDetected();
                break;

            case EM_MAN_UP_DETECTED:
                onHandleManUpDetected();
                break;

            case EM_NO_MOVEMENT_DETECTED:
                onHandleNoMovementDetected();
                break;

            case EM_MOVEMENT_DETECTED:
                onHandleMovementDetected();
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Binds to the movement detection service.
     * 
     * @param aRetry set if a delayed retry should be re-attempted on failure.
     */
    private void onHandleBindService(boolean aRetry) {
        LOG.d("onHandleBindService()");

        /*
         * If something goes really wrong (Like the binding dies) the MovementConnection instance will go to bad state
         * and the only reasonable thing is to create a new one.
         */
        if (null == mMovementConnection) {
            // A fresh connection is needed after an unbind or a failed retry, because both leave
            // the field null.
            mMovementConnection = createMovementConnection();
        }

        if (!mMovementConnection.isBound()) {
            if (!mMovementConnection.bind()) {
                if (aRetry) {
                    LOG.e("Can't bind to Extensions. Will try again in %d ms.", BIND_DELAY_MS);
                    // The retry arrives as EM_BIND_SERVICE, which binds with aRetry false. A
                    // second failure therefore sets mInitialBindFailed and answers providers with
                    // false.
                    mMovementConnection = null;
                    queueBindService(true);
                } else {
                    // The failed connection object is kept, so getMovementConnection() stays
                    // non-null although the service is not bound.
                    mInitialBindFailed = true;
                    // Once this flag is set, later providers are answered false straight away in
                    // onHandleConnectProvider.
                    notifyProviders(false);
                }
            }
        }
        else {
            LOG.i("Already bound, doing nothing.");
        }
    }

    /**
     * Unbinds from the movement detection service.
     */
    private void onHandleUnbindService() {
        LOG.d("onHandleUnbindService()");

        if (null != mMovementConnection) {
            mMovementConnection.unbind();

            // see comments in onHandleBindService(boolean)
            mMovementConnection = null;
        }
        else {
            LOG.d("No connection, won't unbind.");
        }
    }

    /**
     * Notifies the waiting providers that the movement detection service is connected.
     */
    private void onHandleServiceConnected() {
        LOG.i("Connected, notifying connecting managers.");
        notifyProviders(true);
    }

    /**
     * Handles connection requests from and {@link MovementManagerProvider}.
     * 
     * @param aProvider
     *            the {@link MovementManagerProvider}
     */
    private void onHandleConnectProvider(MovementManagerProvider aProvider) {
        LOG.d("onHandleConnectProvider(aProvider = %s)", aProvider.toString());

        // An already bound connection answers at once. Otherwise the provider waits in
        // mConnectingProviders for onHandleServiceConnected or a bind failure.
        if ((null != mMovementConnection) && mMovementConnection.isBound()) {
            LOG.d("Bound! notifyConnected().");
            aProvider.notifyConnected(true);
        }
        else if (mInitialBindFailed) {
            /*
             * If the initial connection have failed we do not keep trying in the background any longer.
             */
            aProvider.notifyConnected(false);
        } else {
            LOG.d("NOT Bound! Storing manager for later notification.");
            mConnectingProviders.add(aProvider);
        }
    }

    /**
     * Calls the listener to notify the client about man-down detection.
     */
    private void onHandleManDownDetected() {
        if (null != mMovementListener) {
            try {
                // Listener exceptions are caught so the release below always runs, matching the
                // acquire made when the event was queued.
                mMovementListener.onManDown(mContext.getApplicationContext());
            }
            catch (Throwable t) {
                LOG.e(t, "Uncaught exception in MovementListener.");
            }
        }

        // Event is now handled.
        mMovementWakeLock.release();
    }

    /**
     * Calls the listener to notify the client about man-up detection.
     */
    private void onHandleManUpDetected() {
        if (null != mMovementListener) {
            try {
                mMovementListener.onManUp(mContext.getApplicationContext());
            }
            catch (Throwable t) {
                LOG.e(t, "Uncaught exception in MovementListener.");
            }
        }

        // Event is now handled.
        mMovementWakeLock.release();
    }

    /**
     * Calls the listener to notify the client about no-movement detection.
     */
    private void onHandleNoMovementDetected() {
        if (null != mMovementListener) {
            try {
                mMovementListener.onNoMovement(mContext.getApplicationContext());
            }
            catch (Throwable t) {
                LOG.e(t, "Uncaught exception in MovementListener.");
            }
        }

        // Event is now handled.
        mMovementWakeLock.release();
    }

    /**
     * Calls the listener to notify the client about movement detection.
     */
    private void onHandleMovementDetected() {
        if (null != mMovementListener) {
            try {
                mMovementListener.onMovement(mContext.getApplicationContext());
            }
            catch (Throwable t) {
                LOG.e(t, "Uncaught exception in MovementListener.");
            }
        }

        // Event is now handled.
        mMovementWakeLock.release();
    }

    /**
     * Notifies the listed {@linkplain MovementManagerProvider} objects of the result of the bind attempt.
     * 
     * @param aConnected <code>true</code> if the provider should be notified about an established connection and
     *  <code>false</code> if the connection attempt failed.
     */
    void notifyProviders(boolean aConnected) {
        for (MovementManagerProvider mmp : mConnectingProviders) {
            // Provider callbacks run on this thread and must not block it. Message handling,
            // including other events, waits for them.
            mmp.notifyConnected(aConnected);
        }
        // The list is cleared after each result, so a provider is answered once. Later providers
        // go through onHandleConnectProvider.
        mConnectingProviders.clear();
    }
}
