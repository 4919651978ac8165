package com.ralvenex.myco.movement;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * <b>Provides high-level access to the remote movement service through {@link IMovement}.</b>
 * <p>
 * Subclassed from {@link MovementServiceConnection}. It is created by {@link MovementDetectionHandler} and
 * encapsulated by {@link MovementManagerImpl} which provides a somewhat different interface but with the same
 * essential functionality.
 * <ul>
 * <li><b>{@link #enableManDown()}</b>: does not throw, logs the failure and returns <code>false</code>.</li>
 * <li><b>{@link #disableManDown()}</b>: <b>See comment in {@link #enableManDown()}.</b></li>
 * <li><b>{@link #enableNoMovement()}</b>: <b>See comment in {@link #enableManDown()}.</b></li>
 * <li><b>{@link #disableNoMovement()}</b>: <b>See comment in {@link #enableManDown()}.</b></li>
 * </ul>
 */
@SuppressWarnings("unused")
class MovementConnection extends MovementServiceConnection<IMovement> implements IMovement {

    /**
     * Private logger.
     */
    private static final Logger LOG = new Logger("MovementConnection");

    /**
     * The only constructor.
     * 
     * @param aContext
     *            the {@link Context}
     * @param aListener
     *            the {@link MovementConnectionListener}
     */
    MovementConnection(Context aContext, MovementConnectionListener aListener) {
        // The interface class is handed to the superclass alongside the context and listener.
        super(aContext, aListener, IMovement.class);
    }

    /**
     * {@inheritDoc}
     * 
     * @see MovementServiceConnection#getStub(IBinder)
     */
    @Override
    protected IMovement getStub(IBinder aService) {
        // Standard AIDL conversion: it gives the local object when the binder lives in this
        // process and a proxy otherwise.
        return IMovement.Stub.asInterface(aService);
    }

    /**
     * Exposes the binder of the remote service.
     * 
     * @return the IBinder or <code>null</code> if there is no service
     */
    @Override
    public IBinder asBinder() {
        // The service is read once into a local, so the null check and the call see the same
        // value.
        IMovement movement = getService();
        return (null != movement) ? movement.asBinder() : null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see IMovement#isManDownTriggered()
     */
    @Override
    public boolean isManDownTriggered() throws RemoteException {
        // Queries pass RemoteException on to the caller. MovementManagerImpl turns it into
        // ConnectionLostException.
        return validate(getService()).isManDownTriggered();
    }

    /**
     * {@inheritDoc}
     * 
     * @see IMovement#isManDownEnabled()
     */
    @Override
    public boolean isManDownEnabled() throws RemoteException {
        return validate(getService()).isManDownEnabled();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Does not throw {@link RemoteException}; a failure is logged and <code>false</code> is returned.
     * 
     * @see IMovement#enableManDown()
     */
    @Override
    public boolean enableManDown() {
        try {
            // Only RemoteException is caught. Anything else thrown by validate or the stub reaches
            // the caller.
            return validate(getService()).enableManDown();
        }
        catch (RemoteException e) {
            // Only the message is logged, not the stack trace. Callers see nothing but false.
            LOG.w("enableManDown failed: %s", e.getMessage());
            return false;
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Does not throw {@link RemoteException}; a failure is logged and <code>false</code> is returned.
     * 
     * @see IMovement#disableManDown()
     */
    @Override
    public boolean disableManDown() {
        try {
            // Same contract as enableManDown(): a remote failure gives false, and a remote false
            // is also false.
            return validate(getService()).disableManDown();
        }
        catch (RemoteException e) {
            LOG.w("disableManDown failed: %s", e.getMessage());
            return false;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see IMovement#getManDownDetectionTimeout()
     */
    @Override
    public int getManDownDetectionTimeout() throws RemoteException {
        return validate(getService()).getManDownDetectionTimeout();
    }

    /**
     * {@inheritDoc}
     * 
     * @see IMovement#isNoMovementTriggered()
     */
    @Override
    public boolean isNoMovementTriggered() throws RemoteException {
        return validate(getService()).isNoMovementTriggered();
    }

    /**
     * {@inheritDoc}
     * 
     * @see IMovement#isNoMovementEnabled()
     */
    @Override
    public boolean isNoMovementEnabled() throws RemoteException {
        return validate(getService()).isNoMovementEnabled();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Does not throw {@link RemoteException}; a failure is logged and <code>false</code> is returned.
     * 
     * @see IMovement#enableNoMovement()
     */
    @Override
    public boolean enableNoMovement() {
        try {
            // Same contract as enableManDown(), so MovementManagerImpl cannot tell a remote
            // failure from a refusal.
            return validate(getService()).enableNoMovement();
        }
        catch (RemoteException e) {
            LOG.w("enableNoMovement failed: %s", e.getMessage());
            return false;
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Does not throw {@link RemoteException}; a failure is logged and <code>false</code> is returned.
     * 
     * @see IMovement#disableNoMovement()
     */
    @Override
    public boolean disableNoMovement() {
        try {
            // Same contract as enableManDown().
            return validate(getService()).disableNoMovement();
        }
        catch (RemoteException e) {
            LOG.w("disableNoMovement failed: %s", e.getMessage());
            return false;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see IMovement#getNoMovementDetectionTimeout()
     */
    @Override
    public int getNoMovementDetectionTimeout() throws RemoteException {
        return validate(getService()).getNoMovementDetectionTimeout();
    }
}
