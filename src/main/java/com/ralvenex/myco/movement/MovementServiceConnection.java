package com.ralvenex.myco.movement;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Helper class for managing movement service connection.
 *
 * @param <T> type of interface that is returned when calling {@link
 *     MovementServiceConnection#getService()}
 */
abstract class MovementServiceConnection<T extends IInterface> implements ServiceConnection {

    /**
     * All log lines from this helper share this tag, whatever interface it binds.
     */
    private static final Logger LOG = new Logger("MovementConnection");

    private static final String COMPONENT_PACKAGE = "com.ralvenex.myco.extensions";
    private static final String COMPONENT_CLASS = "com.ralvenex.myco.extensions.service.MovementService";

    private final Context mContext;
    private final MovementConnectionListener mConnectionListener;
    private final Class<T> mInterfaceClass;
    private T mService;

    /**
     * Constructor.
     *
     * @param context context
     * @param connectionListener connection listener
     * @param interfaceClass class of interface that is returned when calling {@link
     *     MovementServiceConnection#getService()}
     */
    MovementServiceConnection(Context context,
                              MovementConnectionListener connectionListener,
                              Class<T> interfaceClass) {
        mContext = context;
        mConnectionListener = connectionListener;
        mInterfaceClass = interfaceClass;
    }

    /** @return The name of the service's package */
    public String getComponentPackage() {
        return COMPONENT_PACKAGE;
    }

    /** @return The name of the service's top level class */
    public String getComponentClass() {
        return COMPONENT_CLASS;
    }

    /**
     * Binds the given intent to the given connection.
     *
     * @param service service intent
     * @param connection service connection
     * @return true if the attempt to bind was successful
     * @throws SecurityException if the caller does not have permission to bind to the service
     */
    boolean bind(Intent service, ServiceConnection connection) throws SecurityException {
        // BIND_AUTO_CREATE makes the system create the service if it is not running and keep it
        // while the binding exists.
        return mContext.bindService(service, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Method that binds the service.
     *
     * @return true if the attempt to bind was successful
     */
    public boolean bind() {

        LOG.d("bind() - " + mInterfaceClass.getSimpleName());

        boolean result = false;
        // The action is the interface's fully qualified name. The next line sets an explicit
        // component, so only that service class in the extensions package can be bound.
        Intent service = new Intent(mInterfaceClass.getName());
        service.setClassName(getComponentPackage(), getComponentClass());
        try {
            // This object is passed as the connection, so the ServiceConnection callbacks below
            // fire here. A false result means no callback will follow.
            result = bind(service, this);
            if (!result) {
                LOG.e("Failed to bind " + service.getAction() + " to " + service.getComponent());
            }
        } catch (SecurityException e) {
            // The permission failure is only logged, so the caller sees the same false as a
            // refused bind.
            LOG.e("Missing permission. Cannot connect to service.");
        }

        return result;
    }

    /** Unbinds the service. */
    public void unbind() {
        LOG.d("unbind() - " + mInterfaceClass.getSimpleName());
        // The reference is cleared first, so isBound() is false even if unbindService throws.
        setService(null);
        try {
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered, such as on a second unbind. The listener is then not notified.
            mContext.unbindService(this);
            // An explicit unbind does not trigger onServiceDisconnected, so the listener is told
            // here.
            mConnectionListener.onServiceDisconnected();
        } catch (IllegalArgumentException e) {
            LOG.d("Already unbound");
        }
    }

    /**
     * True only after a stub arrived in onServiceConnected, not merely after bind() returned true.
     */
    public boolean isBound() {
        return mService != null;
    }

    /**
     * Method that is called when the connection to the service is established.
     *
     * @param binder binder object
     * @return remote service interface
     */
    protected abstract T getStub(IBinder binder);

    // ServiceConnection implementation
    @Override
    public final void onBindingDied(ComponentName name) {
        LOG.d("onBindingDied %s", mInterfaceClass.getSimpleName());
        mConnectionListener.onBindingDied();
    }

    @Override
    public final void onNullBinding(ComponentName name) {
        LOG.d("onNullBinding %s", mInterfaceClass.getSimpleName());
        mConnectionListener.onNullBinding();
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        LOG.i("Bound to %s via %s", getComponentPackage(), mInterfaceClass.getSimpleName());
        // Store reference to a remote service interface
        setService(getStub(binder));
        mConnectionListener.onServiceConnected();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        LOG.i("onServiceDisconnected %s", mInterfaceClass.getSimpleName());
        setService(null);
        mConnectionListener.onServiceDisconnected();
    }

    /**
     * Writes are synchronized on this instance.
     */
    private synchronized void setService(T service) {
        this.mService = service;
    }

    /**
     * Checks that the service is connected.
     *
     * @return the given service
     * @throws RemoteException if the service is null
     */
    protected T validate(T service) throws RemoteException {
        // A missing connection becomes a RemoteException, so callers handle it like a failed
        // remote call.
        if (service == null) {
            throw new RemoteException("No connection to remote service.");
        }
        return service;
    }

    /**
     * Returns a reference to the service.
     *
     * @return service
     */
    protected T getService() {
        return mService;
    }
}
