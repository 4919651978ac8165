/*
 * Declares a one-call Binder interface for reporting that supervision has started, laid out in the
 * standard Android AIDL stub and proxy pattern. A service subclasses Stub and implements
 * onSupervisionStarted; a client turns the IBinder it receives into an ISupervisee with
 * Stub.asInterface. Remote calls go through Proxy, which writes a Parcel carrying the descriptor
 * token, and Stub.onTransact checks that token before running the method. A process-wide default
 * implementation can be registered to serve calls that the remote side does not handle.
 */
package com.ralvenex.myco.supervision;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISupervisee extends IInterface {

        void onSupervisionStarted() throws RemoteException;

        abstract class Stub extends Binder implements ISupervisee {

                /**
                 * Both sides must use this exact string: the proxy writes it as the interface
                 * token and onTransact enforces it.
                 */
                private static final String DESCRIPTOR = "com.ralvenex.myco.supervision.ISupervisee";

                public Stub() {
                        // Registering this object under the descriptor lets queryLocalInterface
                        // find it, so callers in the same process get the object itself instead of
                        // a proxy.
                        attachInterface(this, DESCRIPTOR);
                }

                /**
                 * Returns null for a null binder, the local Stub when the binder lives in this
                 * process, and otherwise a new Proxy wrapping the remote binder.
                 */
                public static ISupervisee asInterface(IBinder iBinder) {

                        if (iBinder == null) {
                                return null;
                        }

                        IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
                        if (iInterface != null && iInterface instanceof ISupervisee) {
                                return (ISupervisee) iInterface;
                        }

                        return new Proxy(iBinder);
                }

                @Override
                public IBinder asBinder() {
                        return this;
                }

                /**
                 * Transaction code shared by Proxy and onTransact; both ends must agree on it, or
                 * the call falls through to Binder's default handling.
                 */
                static final int TRANSACTION_onSupervisionStarted = 2;

                @Override
                public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

                        switch (code) {
                                // Answers the framework's descriptor query with this interface's
                                // name.
                                case INTERFACE_TRANSACTION:
                                        reply.writeString(DESCRIPTOR);
                                        return true;
                                case TRANSACTION_onSupervisionStarted:
                                        // enforceInterface throws SecurityException when the
                                        // incoming token differs from the descriptor, so the
                                        // method runs only for matching callers.
                                        data.enforceInterface(DESCRIPTOR);
                                        onSupervisionStarted();
                                        reply.writeNoException();
                                        return true;
                                default:
                                        // Unknown codes go to Binder, which returns false for
                                        // codes it does not handle.
                                        return super.onTransact(code, data, reply, flags);
                        }
                }

                /**
                 * Only the first non-null implementation is stored; any later call, or a null
                 * argument, returns false and leaves the current default unchanged.
                 */
                public static boolean setDefaultImpl(ISupervisee implementation) {

                        if (Proxy.sDefaultImpl == null && implementation != null) {
                                Proxy.sDefaultImpl = implementation;
                                return true;
                        }

                        return false;
                }

                public static ISupervisee getDefaultImpl() {
                        return Proxy.sDefaultImpl;
                }

                private static class Proxy implements ISupervisee {

                        private IBinder mRemote;

                        Proxy(IBinder iBinder) {
                                mRemote = iBinder;
                        }

                        @Override
                        public IBinder asBinder() {
                                return mRemote;
                        }

                        /**
                         * Return the interface descriptor to use for communicating with this
                         * interface on onTransact.
                         */
                        public String getInterfaceDescriptor() {
                                return DESCRIPTOR;
                        }

                        /**
                         * Called by a component to indicate its supervision has been started by
                         * the
                         * OEM.
                         */
                        @Override
                        public void onSupervisionStarted() throws RemoteException {
                                // Parcels come from a shared pool and are returned in the finally
                                // block, even when transact or readException throws.
                                Parcel data = Parcel.obtain();
                                Parcel reply = Parcel.obtain();
                                try {
                                        data.writeInterfaceToken(DESCRIPTOR);
                                        // Flag 0 makes this a two-way call that blocks until the
                                        // remote side has replied.
                                        boolean mStatus = mRemote.transact(TRANSACTION_onSupervisionStarted, data, reply, 0);
                                        // transact returns false when the remote side did not
                                        // handle the code; the call then goes to the default
                                        // implementation if one was set.
                                        if (!mStatus && getDefaultImpl() != null) {
                                                getDefaultImpl().onSupervisionStarted();
                                                return;
                                        }
                                        // Rethrows any exception the remote onTransact wrote into
                                        // the reply.
                                        reply.readException();
                                } finally {
                                        reply.recycle();
                                        data.recycle();
                                }
                        }

                        /**
                         * Static, so one default serves every Proxy in the process.
                         */
                        public static ISupervisee sDefaultImpl;
                }
        }

        /**
         * Does nothing on each call and returns a null binder, for callers that need a placeholder
         * ISupervisee.
         */
        class Default implements ISupervisee {

                @Override
                public void onSupervisionStarted() throws RemoteException {
                }

                @Override
                public IBinder asBinder() {
                        return null;
                }
        }
}
