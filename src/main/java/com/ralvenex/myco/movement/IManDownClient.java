/*
 * Two-way binder interface for man-down callbacks. The service side extends Stub and implements
 * onManDown and onManUp, while a caller holding the remote IBinder gets a Proxy from asInterface
 * and calls the same two methods. A Proxy call writes the interface token into a request parcel
 * and transacts with that method's code. It then reads back either an exception or one int, which
 * Stub's onTransact wrote as 1 or 0. Both sides must agree on the descriptor and on the numbering
 * of the codes.
 */
package com.ralvenex.myco.movement;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callbacks of the movement service for man-down events, served by {@link ManDownBinder} (bind action =
 * this interface's name). Hand-written equivalent of the aidl tool's output.
 * The descriptor and the transaction codes are the wire contract with the peer.
 */
public interface IManDownClient extends IInterface {

    boolean onManDown() throws RemoteException;

    boolean onManUp() throws RemoteException;

    /**
     * Subclasses supply the two callbacks; the Binder base hands each incoming transaction to
     * onTransact, which dispatches on the code.
     */
    abstract class Stub extends Binder implements IManDownClient {

        private static final String DESCRIPTOR = "com.ralvenex.myco.movement.IManDownClient";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order, so onManDown is +0
         * and onManUp is +1. Swapping them would route each call to the other method on a peer
         * that keeps the old numbering.
         */
        static final int TRANSACTION_onManDown = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onManUp = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it when caller and implementation share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process, a {@link Proxy} otherwise.
         */
        public static IManDownClient asInterface(IBinder aBinder) {
            // A null binder yields null rather than a Proxy, so callers must check the result.
            if (aBinder == null) {
                return null;
            }
            IInterface iin = aBinder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IManDownClient) {
                return (IManDownClient) iin;
            }
            return new Proxy(aBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the system's descriptor query; answering with
                // DESCRIPTOR tells the peer which interface this binder serves.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onManDown: {
                    // enforceInterface reads the token the Proxy wrote first and throws when it
                    // differs from DESCRIPTOR, so a parcel meant for another interface never
                    // reaches the callback.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = onManDown();
                    // The reply holds an exception header first and the result second, the order
                    // Proxy reads them back in.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onManUp: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = onManUp();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IManDownClient {

            private final IBinder mRemote;

            Proxy(IBinder aRemote) {
                mRemote = aRemote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean onManDown() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking two-way call: the thread waits until the remote
                    // onTransact has written the reply.
                    mRemote.transact(TRANSACTION_onManDown, data, reply, 0);
                    // readException rethrows here an exception the remote side recorded in the
                    // reply, so readInt runs only on success.
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    // Both parcels come from a pool and go back in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean onManUp() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onManUp, data, reply, 0);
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
