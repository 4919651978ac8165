package com.ralvenex.myco.movement;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A service which runs in the background to detect conditions such as man-down and no-movement.
 */
public class MovementDetectionService extends Service {

    /**
     * Key to the field in the manifest meta-data that defines the class to use as 
     * {@link MovementListener} implementation.
     */
    static final String MOVEMENT_LISTENER_KEY = "com.ralvenex.myco.movement.MOVEMENT_LISTENER";

    /**
     * Private logger.
     */
    private static final Logger LOG = new Logger("MovementDetectionService");

    /**
     * The locally bound binder implementation when bound locally.
     */
    private final IBinder mLocalBinder = new LocalBinder();

    /**
     * The binder implementation for {@link IManDownClient} clients.
     */
    private ManDownBinder mManDownBinder;

    /**
     * The binder implementation for {@link INoMovementClient} clients.
     */
    private NoMovementBinder mNoMovementBinder;

    /**
     * Holds the {@link MovementDetectionHandler}.
     */
    private MovementDetectionHandler mMovementDetectionHandler;

    /**
     * A private binder which is used for exposing the {@link MovementDetectionHandler} returned in
     * {@link MovementDetectionService#onBind(Intent)} when the {@link MovementDetectionService} is bound locally.
     */
    class LocalBinder extends Binder {
        /**
         * Returns the private {@link MovementDetectionHandler} such that when bound locally clients can call
         * {@link MovementManagerProvider}.
         * 
         * @return the {@link MovementDetectionHandler}
         */
        MovementDetectionHandler getHandler() {
            // This is null after onDestroy, so fromLocalBinder can return null even for a
            // LocalBinder.
            return mMovementDetectionHandler;
        }
    }

    /**
     * Returns the private {@link MovementDetectionHandler} if the binder is a {@link LocalBinder}.
     * 
     * @param aLocalBinder
     * @return the {@link MovementDetectionHandler} or <code>null</code>.
     */
    static MovementDetectionHandler fromLocalBinder(IBinder aLocalBinder) {
        MovementDetectionHandler mdh = null;
        // Only an in-process bind delivers the LocalBinder object itself. A proxy from another
        // process yields null.
        if (aLocalBinder instanceof LocalBinder) {
            mdh = ((LocalBinder)aLocalBinder).getHandler();
        }
        return mdh;
    }

    /**
     * Binds locally to the {@link MovementDetectionService}.
     * 
     * @param aContext
     *            the {@link Context}
     * @param aConnection
     *            the {@link ServiceConnection}
     */
    static void bindLocally(Context aContext, ServiceConnection aConnection) {
        Intent intent = new Intent(aContext, MovementDetectionService.class);
        aContext.bindService(intent, aConnection, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

        LOG.d("onCreate()");

        // The handler must be started before queueBindService below, because queue calls without a
        // handler are dropped.
        mMovementDetectionHandler = createMovementDetectionHandler();
        mMovementDetectionHandler.start();

        // Both remote binders share the same handler, so their events go through the same queue
        // and wakelock.
        mManDownBinder = new ManDownBinder(mMovementDetectionHandler);
        mNoMovementBinder = new NoMovementBinder(mMovementDetectionHandler);

        // An immediate bind without retry. Providers that connect before it completes wait in the
        // handler.
        mMovementDetectionHandler.queueBindService(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        LOG.d("onDestroy()");

        // stop() waits for the handler thread to end and unbinds the remote connection before the
        // field is cleared.
        mMovementDetectionHandler.stop();
        mMovementDetectionHandler = null;
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent aIntent) {
        // aIntent must not be null here.
        LOG.d("onBind(aIntent = %s)", aIntent.toString());

        String action = aIntent.getAction();

        // A local bind is an explicit intent without action.
        String className = null;
        // A local bind is recognised only by having no action and naming this class as its
        // component. An action selects one of the client binders.
        if (null == action) {
            ComponentName component = aIntent.getComponent();
            if (null != component) {
                className = component.getClassName();
            }
        }

        IBinder binder = null;
        if (MovementDetectionService.class.getName().equals(className)) {
            LOG.i("onBind - mLocalBinder");
            binder = mLocalBinder;
        }
        else if (IManDownClient.class.getName().equals(action)) {
            LOG.i("onBind - mManDownBinder");
            binder = mManDownBinder;
        }
        else if (INoMovementClient.class.getName().equals(action)) {
            LOG.i("onBind - mNoMovementBinder");
            binder = mNoMovementBinder;
        }

        // An unknown action or component returns null, so no binder is delivered to that client.
        return binder;
    }

    /**
     * Reads the manifest from the applications {@link PackageManager} and instantiates the implementing class of the
     * {@link MovementListener} interface as defined by the {@value #MOVEMENT_LISTENER_KEY} manifest meta-data field.
     * 
     * @return the {@link MovementListener} implementation instance or <code>null</code>
     */
    MovementListener createListener() {
        MovementListener listener = null;
        String listenerName = "";
        try {
            PackageManager pm = getPackageManager();
            String packageName = getPackageName();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            if ((null != applicationInfo) && (null != applicationInfo.metaData)) {
                // The meta-data value must be a fully qualified class name with a public
                // no-argument constructor, because getConstructor only finds public ones.
                listenerName = applicationInfo.metaData.getString(MOVEMENT_LISTENER_KEY);
                if (!TextUtils.isEmpty(listenerName)) {
                    Class<?> cl = Class.forName(listenerName);
                    Constructor<?> ctor = cl.getConstructor();
                    Object o = ctor.newInstance();
                    // A class that doesn't implement MovementListener throws ClassCastException
                    // here, which is logged and leaves the listener null.
                    listener = MovementListener.class.cast(o);
                }
                else {
                    LOG.w("No %s meta-data defined in manifest. Client will NOT receive Man-Down/No-Movement callbacks.",
                            MOVEMENT_LISTENER_KEY);
                }
            }
        }
        catch (InstantiationException e) {
            // NOSONAR
            LOG.e("Failed to instantiate class \"%s\"\n\n%s", listenerName, e.getMessage());
        }
        catch (InvocationTargetException e) {
            // NOSONAR
            LOG.e("Failed to instantiate class \"%s\"\n\n%s", listenerName, e.getMessage());
        }
        catch (NoSuchMethodException e) {
            // NOSONAR
            LOG.e("Failed to instantiate class \"%s\"\n\n%s", listenerName, e.getMessage());
        }
        catch (PackageManager.NameNotFoundException e) {
            // NOSONAR
            LOG.e("Failed to instantiate class \"%s\"\n\n%s", listenerName, e.getMessage());
        }
        catch (IllegalAccessException e) {
            // NOSONAR
            LOG.e("Failed to instantiate class \"%s\"\n\n%s", listenerName, e.getMessage());
        }
        catch (ClassNotFoundException e) {
            // NOSONAR
            LOG.e("Failed to instantiate class \"%s\"\n\n%s", listenerName, e.getMessage());
        }
        catch (ClassCastException e) {
            // NOSONAR
            LOG.e("Failed to instantiate class \"%s\"\n\n%s", listenerName, e.getMessage());
        }
        return listener;
    }

    /**
     * Creates the {@link MovementDetectionHandler}. This should only be called once in {@link #onCreate()}.
     * 
     * @return the {@link MovementDetectionHandler}
     */
    MovementDetectionHandler createMovementDetectionHandler() {
        // The listener is resolved once per service creation and kept final in the handler.
        MovementListener ml = createListener();
        return new MovementDetectionHandler(this, ml);
    }
}
