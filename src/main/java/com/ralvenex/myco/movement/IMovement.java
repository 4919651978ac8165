/*
 * Binder interface to the movement service with ten calls, none taking arguments. For each of the
 * man-down and no-movement features it has triggered and enabled queries plus enable and disable,
 * all returning booleans, and one timeout getter returning an int. An implementation extends Stub
 * and is reached through onTransact, while remote callers get a Proxy from asInterface. Every
 * Proxy method does the same steps: it writes the interface token, transacts with its code, reads
 * an exception header, then reads one int. On the Stub side onTransact checks the token, calls the
 * implementation, and writes no-exception followed by the result.
 */
package com.ralvenex.myco.movement;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote interface of the device's movement service, bound by {@link MovementConnection}. Hand-written
 * equivalent of the aidl tool's output.
 * The descriptor and the transaction codes are the wire contract with the peer.
 */
public interface IMovement extends IInterface {

    boolean isManDownTriggered() throws RemoteException;

    boolean isManDownEnabled() throws RemoteException;

    /**
     * The boolean from the implementation is passed through unchanged, as 1 or 0 on the wire; this
     * interface gives it no further meaning.
     */
    boolean enableManDown() throws RemoteException;

    boolean disableManDown() throws RemoteException;

    /**
     * Unlike the boolean calls, the timeout travels as a raw int in whatever unit the
     * implementation returns; nothing here converts or checks it.
     */
    int getManDownDetectionTimeout() throws RemoteException;

    boolean isNoMovementTriggered() throws RemoteException;

    boolean isNoMovementEnabled() throws RemoteException;

    boolean enableNoMovement() throws RemoteException;

    boolean disableNoMovement() throws RemoteException;

    int getNoMovementDetectionTimeout() throws RemoteException;

    abstract class Stub extends Binder implements IMovement {

        /**
         * DESCRIPTOR is both the key attachInterface registers and the token every request starts
         * with. Changing it makes enforceInterface reject requests from any peer that still uses
         * the old string.
         */
        private static final String DESCRIPTOR = "com.ralvenex.myco.movement.IMovement";

        /**
         * Codes are FIRST_CALL_TRANSACTION plus 0 to 9 in declaration order, man-down calls first
         * and then no-movement. For example, getManDownDetectionTimeout is +4 and
         * isNoMovementTriggered is +5. Inserting a method in the middle shifts every later code
         * and breaks a peer built with the old numbering.
         */
        static final int TRANSACTION_isManDownTriggered = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_isManDownEnabled = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_enableManDown = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_disableManDown = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getManDownDetectionTimeout = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_isNoMovementTriggered = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_isNoMovementEnabled = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_enableNoMovement = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_disableNoMovement = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getNoMovementDetectionTimeout = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets asInterface return it directly
            // in the same process, skipping parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process, a {@link Proxy} otherwise.
         */
        public static IMovement asInterface(IBinder aBinder) {
            // A null binder yields null, not a Proxy, so callers must check the result before use.
            if (aBinder == null) {
                return null;
            }
            // queryLocalInterface returns the registered Stub only when it lives in this process.
            // Otherwise it returns null, the instanceof test fails, and a Proxy wraps the remote
            // binder.
            IInterface iin = aBinder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMovement) {
                return (IMovement) iin;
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
                // The system's descriptor query is answered with DESCRIPTOR so a peer can check
                // which interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isManDownTriggered: {
                    // enforceInterface consumes the token written by Proxy and throws when it
                    // differs from DESCRIPTOR, so the implementation is never called for a foreign
                    // request.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isManDownTriggered();
                    // The exception header must precede the result, because Proxy calls
                    // readException before readInt.
                    reply.writeNoException();
                    // Booleans are encoded as 1 for true and 0 for false; Proxy decodes any
                    // nonzero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isManDownEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isManDownEnabled();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_enableManDown: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = enableManDown();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_disableManDown: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = disableManDown();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getManDownDetectionTimeout: {
                    data.enforceInterface(DESCRIPTOR);
                    // The timeout getters are the only calls whose result is not a boolean, so the
                    // int is written unchanged rather than mapped to 1 or 0.
                    int result = getManDownDetectionTimeout();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_isNoMovementTriggered: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isNoMovementTriggered();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isNoMovementEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isNoMovementEnabled();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_enableNoMovement: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = enableNoMovement();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_disableNoMovement: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = disableNoMovement();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getNoMovementDetectionTimeout: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getNoMovementDetectionTimeout();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                default:
                    // Codes outside the ten handled here go to Binder's default handling, which
                    // returns false for codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IMovement {

            private final IBinder mRemote;

            Proxy(IBinder aRemote) {
                mRemote = aRemote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isManDownTriggered() throws RemoteException {
                // Request and reply parcels are taken from a pool, one pair per call, and not
                // shared between calls.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be the first thing in the request, because the Stub's
                    // enforceInterface reads it before anything else.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous: the thread blocks until the service has
                    // written its reply, so a slow service stalls the caller.
                    mRemote.transact(TRANSACTION_isManDownTriggered, data, reply, 0);
                    // readException turns an exception recorded by the remote side into one thrown
                    // here, before any result is read.
                    reply.readException();
                    // Any nonzero int counts as true; the Stub writes only 1 or 0.
                    return 0 != reply.readInt();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws a RemoteException.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isManDownEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isManDownEnabled, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean enableManDown() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_enableManDown, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean disableManDown() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_disableManDown, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getManDownDetectionTimeout() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getManDownDetectionTimeout, data, reply, 0);
                    reply.readException();
                    // The timeout int is returned exactly as read, with no 0/1 decoding, mirroring
                    // how the Stub wrote it.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isNoMovementTriggered() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isNoMovementTriggered, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isNoMovementEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isNoMovementEnabled, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean enableNoMovement() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_enableNoMovement, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean disableNoMovement() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_disableNoMovement, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getNoMovementDetectionTimeout() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getNoMovementDetectionTimeout, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
