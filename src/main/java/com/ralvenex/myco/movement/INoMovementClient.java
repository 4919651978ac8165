/*
 * Two-way binder interface for no-movement callbacks. The service side extends Stub and implements
 * onNoMovement and onMovement, while a caller holding the remote IBinder gets a Proxy from
 * asInterface and calls the same two methods. A Proxy call sends only the interface token under
 * the method's code and reads back an exception header and one int, which onTransact wrote as 1 or
 * 0. Both sides must agree on the descriptor and on the order of the codes.
 */
package com.ralvenex.myco.movement;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callbacks of the movement service for no-movement events, served by {@link NoMovementBinder} (bind
 * action = this interface's name). Hand-written equivalent of the aidl tool's output.
 * The descriptor and the transaction codes are the wire contract with the peer.
 */
public interface INoMovementClient extends IInterface {

    boolean onNoMovement() throws RemoteException;

    boolean onMovement() throws RemoteException;

    /**
     * Subclasses implement the two callbacks; incoming transactions reach them through onTransact,
     * keyed by code.
     */
    abstract class Stub extends Binder implements INoMovementClient {

        private static final String DESCRIPTOR = "com.ralvenex.myco.movement.INoMovementClient";

        /**
         * onNoMovement is FIRST_CALL_TRANSACTION +0 and onMovement is +1, following declaration
         * order. Reordering the constants swaps which callback a peer's call reaches.
         */
        static final int TRANSACTION_onNoMovement = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onMovement = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface return this object itself when the
            // caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process, a {@link Proxy} otherwise.
         */
        public static INoMovementClient asInterface(IBinder aBinder) {
            // A null binder gives null rather than a Proxy, so callers must check the result.
            if (aBinder == null) {
                return null;
            }
            IInterface iin = aBinder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INoMovementClient) {
                return (INoMovementClient) iin;
            }
            // Reached only when queryLocalInterface found no local object of this type, so every
            // call on the returned Proxy crosses the binder.
            return new Proxy(aBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onNoMovement: {
                    // The token check throws when the request's first string is not DESCRIPTOR, so
                    // a request for another interface never reaches onNoMovement.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = onNoMovement();
                    // No-exception is written before the result, matching Proxy's order of
                    // readException and then readInt.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onMovement: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = onMovement();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    // Codes other than the two handled here go to Binder's default handling, which
                    // returns false for codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements INoMovementClient {

            private final IBinder mRemote;

            Proxy(IBinder aRemote) {
                mRemote = aRemote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean onNoMovement() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 block the caller until the remote side replies, so this call waits
                    // for the remote callback to finish.
                    mRemote.transact(TRANSACTION_onNoMovement, data, reply, 0);
                    reply.readException();
                    // Any nonzero value decodes as true; the Stub writes only 1 or 0.
                    return 0 != reply.readInt();
                } finally {
                    // Both pooled parcels are returned in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean onMovement() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onMovement, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
