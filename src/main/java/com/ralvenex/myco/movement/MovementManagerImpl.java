package com.ralvenex.myco.movement;

import android.os.RemoteException;

/**
 * The implementation of the {@link MovementManager} interface.
 * <p>
 * The functions defined in the interface all return information from the {@link MovementConnection} if this is bound.
 * If not, the queries throw {@link ConnectionLostException} and the enable/disable functions return
 * <code>false</code>.
 * <p>
 * Exposed only through {@link MovementManagerProvider}.
 */
class MovementManagerImpl implements MovementManager {

    /**
     * The {@link MovementDetectionHandler}.
     */
    private final MovementDetectionHandler mHandler;

    /**
     * The only constructor.
     * 
     * @param aHandler
     *            the {@link MovementDetectionHandler}
     */
    MovementManagerImpl(MovementDetectionHandler aHandler) {
        mHandler = aHandler;
    }

    /**
     * Requests the {@link MovementDetectionHandler} to run the {@link MovementManagerProvider#notifyConnected(boolean)}
     * function to return the interface to the caller in a thread/handler safe way.
     * 
     * @param aProvider
     *            the {@link MovementManagerProvider}
     */
    void connectProvider(MovementManagerProvider aProvider) {
        // The provider is answered from the handler thread, never from the calling thread.
        mHandler.queueConnectMovementManager(aProvider);
    }

    /**
     * Returns the {@link MovementConnection} from the {@link MovementDetectionHandler}.
     * 
     * @return the {@link MovementConnection}
     * @throws ConnectionLostException
     *             if there is no connection
     */
    private MovementConnection getConnection() throws ConnectionLostException {
        // The field is read from the caller's thread while the handler thread may replace it. A
        // non-null value does not prove the service is bound.
        MovementConnection connection = mHandler.getMovementConnection();
        if (null == connection) {
            // No connection object yet, after an unbind, or after a failed retry all count as not
            // bound.
            throw new ConnectionLostException("No connection to remote service.");
        }
        return connection;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Passes on any errors, ConnectionLostException will occur if not bound.
     * 
     * @see MovementManager#isManDownTriggered()
     */
    @Override
    public boolean isManDownTriggered() throws ConnectionLostException {
        try {
            // The RemoteException is not attached as cause, so callers see only
            // ConnectionLostException.
            return getConnection().isManDownTriggered();
        }
        catch (RemoteException e) {
            // Equivalent to not bound.
            throw new ConnectionLostException("No connection to remote service.");
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Passes on any errors, ConnectionLostException will occur if not bound.
     * 
     * @see MovementManager#isManDownEnabled()
     */
    @Override
    public boolean isManDownEnabled() throws ConnectionLostException {
        try {
            return getConnection().isManDownEnabled();
        }
        catch (RemoteException e) {
            // Equivalent to not bound.
            throw new ConnectionLostException("No connection to remote service.");
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns false if not bound!
     * 
     * @see MovementManager#enableManDown()
     */
    @Override
    public boolean enableManDown() {
        boolean requested;
        // Read once into a local, so a concurrent clear on the handler thread cannot turn into a
        // NullPointerException between the check and the call.
        MovementConnection mc = mHandler.getMovementConnection();
        if (null == mc) {
            requested = false;
        } else {
            // false covers no connection, a remote failure and a remote refusal alike.
            requested = mc.enableManDown();
        }
        return requested;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns false if not bound!
     * 
     * @see MovementManager#disableManDown()
     */
    @Override
    public boolean disableManDown() {
        boolean requested;
        MovementConnection mc = mHandler.getMovementConnection();
        if (null == mc) {
            requested = false;
        }
        else {
            requested = mc.disableManDown();
        }
        return requested;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Passes on any errors, ConnectionLostException will occur if not bound.
     * 
     * @see MovementManager#getManDownDetectionTimeout()
     */
    @Override
    public int getManDownDetectionTimeout() throws ConnectionLostException {
        try {
            return getConnection().getManDownDetectionTimeout();
        }
        catch (RemoteException e) {
            // Equivalent to not bound.
            throw new ConnectionLostException("No connection to remote service.");
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Passes on any errors, ConnectionLostException will occur if not bound.
     * 
     * @see MovementManager#isNoMovementTriggered()
     */
    @Override
    public boolean isNoMovementTriggered() throws ConnectionLostException {
        try {
            return getConnection().isNoMovementTriggered();
        }
        catch (RemoteException e) {
            // Equivalent to not bound.
            throw new ConnectionLostException("No connection to remote service.");
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Passes on any errors, ConnectionLostException will occur if not bound.
     * 
     * @see MovementManager#isNoMovementEnabled()
     */
    @Override
    public boolean isNoMovementEnabled() throws ConnectionLostException {
        try {
            return getConnection().isNoMovementEnabled();
        }
        catch (RemoteException e) {
            // Equivalent to not bound.
            throw new ConnectionLostException("No connection to remote service.");
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns false if not bound!
     * 
     * @see MovementManager#enableNoMovement()
     */
    @Override
    public boolean enableNoMovement() {
        boolean requested;
        MovementConnection mc = mHandler.getMovementConnection();
        if (null == mc) {
            requested = false;
        }
        else {
            // Same null handling as enableManDown().
            requested = mc.enableNoMovement();
        }
        return requested;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns false if not bound!
     * 
     * @see MovementManager#disableNoMovement()
     */
    @Override
    public boolean disableNoMovement() {
        boolean requested;
        MovementConnection mc = mHandler.getMovementConnection();
        if (null == mc) {
            requested = false;
        }
        else {
            requested = mc.disableNoMovement();
        }
        return requested;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Passes on any errors, ConnectionLostException will occur if not bound.
     * 
     * @see MovementManager#getNoMovementDetectionTimeout()
     */
    @Override
    public int getNoMovementDetectionTimeout() throws ConnectionLostException {
        try {
            return getConnection().getNoMovementDetectionTimeout();
        }
        catch (RemoteException e) {
            // Equivalent to not bound.
            throw new ConnectionLostException("No connection to remote service.");
        }
    }
}
