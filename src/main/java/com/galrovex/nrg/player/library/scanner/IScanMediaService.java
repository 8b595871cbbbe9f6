/*
 * Defines the media scanner's remote interface over Android Binder: callers ask whether a scan is
 * running and read its progress, total and state. A client turns the service's IBinder into an
 * IScanMediaService with asInterface. It gets the service object itself when it lives in the same
 * process, or a proxy otherwise. Each proxy call writes the descriptor token into a parcel and
 * sends a numbered transaction. The stub's onTransact checks the token, calls the matching method
 * on the service and writes back an exception marker and one int.
 */
package com.galrovex.nrg.player.library.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScanMediaService extends IInterface {
    
    public abstract boolean isScanning() throws RemoteException;

    public abstract int getProgress() throws RemoteException;

    public abstract int getTotal() throws RemoteException;

    public abstract int getState() throws RemoteException;

    public static abstract class ScanMediaServiceStub extends Binder implements IScanMediaService {

        public ScanMediaServiceStub() {
            // attachInterface registers this object under DESCRIPTOR, so that queryLocalInterface
            // in asInterface finds it for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IScanMediaService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // Same-process callers get the stub itself and call it directly with no parcels; any
            // other binder is wrapped in a proxy.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) &&  (iin instanceof IScanMediaService))) {
                return ((IScanMediaService) iin);
            }
            return new ScanMediaServiceProxy(obj);
        }


        @Override
        public IBinder asBinder() {
            return this;
        }

        private static final class ScanMediaServiceProxy implements IScanMediaService {
            private IBinder binder;

            ScanMediaServiceProxy(IBinder remote) {
                binder = remote;
            }

            @Override
            public final IBinder asBinder() {
                return binder;
            }
            
            @Override
            public final boolean isScanning() throws RemoteException {
                // The request and reply parcels come from the shared pool and are returned in the
                // finally block, even when transact or readException throws.
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain2 = android.os.Parcel.obtain();
                try {
                    boolean mServing;
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    // Blocks until the other side's onTransact answers; flags 0 makes this a
                    // two-way call that fills the reply.
                    binder.transact(TRANSACTION_isScanning, obtain, obtain2, 0);
                    // readException rethrows an exception the service reported before any result
                    // is read, so the reply's order (exception marker, then value) must match what
                    // onTransact writes.
                    obtain2.readException();
                    // Booleans travel as an int: any nonzero value reads as true, matching the 1
                    // or 0 that onTransact writes.
                    if (obtain2.readInt() != 0) {
                        mServing = true;
                    } else {
                        mServing = false;
                    }
                    return mServing;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
            
            @Override
            public final int getProgress() throws RemoteException {
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain2 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    binder.transact(TRANSACTION_getProgress, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readInt();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
            
            @Override
            public final int getTotal() throws RemoteException {
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain2 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    binder.transact(TRANSACTION_getTotal, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readInt();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
            
            @Override
            public final int getState() throws RemoteException {
                android.os.Parcel obtain = android.os.Parcel.obtain();
                android.os.Parcel obtain2 = android.os.Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    binder.transact(TRANSACTION_getState, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readInt();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
            
        }

        private static final java.lang.String DESCRIPTOR = "com.galrovex.nrg.player.library.scanner.IScanMediaService";

        /**
         * The codes start at FIRST_CALL_TRANSACTION and are shared by proxy and stub; renumbering
         * them on one side alone would route calls to the wrong method.
         */
        static final int TRANSACTION_isScanning = (IBinder.FIRST_CALL_TRANSACTION + 0);

        static final int TRANSACTION_getProgress = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_getTotal = (IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_getState = (IBinder.FIRST_CALL_TRANSACTION + 3);

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
        throws RemoteException {
            switch (code) {
            // INTERFACE_TRANSACTION is the framework's query for the interface name, answered with
            // the descriptor and no token check.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_isScanning: {
                // enforceInterface throws SecurityException if the caller's token is not this
                // descriptor, so a parcel written for another interface is refused.
                data.enforceInterface(DESCRIPTOR);
                boolean result = this.isScanning();
                reply.writeNoException();
                reply.writeInt(((result) ? (1) : (0)));
                return true;
            }
            
            case TRANSACTION_getProgress: {
                data.enforceInterface(DESCRIPTOR);
                int result = this.getProgress();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            
            case TRANSACTION_getTotal: {
                data.enforceInterface(DESCRIPTOR);
                int result = this.getTotal();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            
            case TRANSACTION_getState: {
                data.enforceInterface(DESCRIPTOR);
                int result = this.getState();
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            
            }
            // Any other code goes to Binder.onTransact, which handles the framework's own codes
            // and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
