/*
 * Binder interface for starting the media scan and reading its state across processes. A service
 * extends Stub and returns it from onBind, and clients turn the IBinder into an IScanMediaService
 * through asInterface. In the same process they get the Stub itself; otherwise they get a Proxy
 * that marshals each call. Proxy and Stub.onTransact must agree on transaction codes 1 to 5, on
 * the interface token, and on writing the exception header before any return value.
 */
package com.galrovex.nrg.player.library.modules.scanner;

public interface IScanMediaService extends android.os.IInterface
{
    /**
     * Server side: subclasses supply the five abstract methods, and onTransact dispatches incoming
     * parcels to them.
     */
    public static abstract class Stub extends android.os.Binder implements com.galrovex.nrg.player.library.modules.scanner.IScanMediaService
    {

        public Stub()
        {
            // Registers this object under the descriptor, so queryLocalInterface on it returns the
            // object itself.
            attachInterface(this, "com.galrovex.nrg.player.library.modules.scanner.IScanMediaService");
        }

        /**
         * Returns null for a null binder. A binder whose local interface matches yields that
         * object directly, with no parceling. Any other binder yields a new Proxy wrapping it.
         */
        public static com.galrovex.nrg.player.library.modules.scanner.IScanMediaService asInterface(android.os.IBinder iBinder)
        {
            com.galrovex.nrg.player.library.modules.scanner.IScanMediaService iScanMediaService;
            if(iBinder == null)
            {
                iScanMediaService = null;
            } else
            {
                android.os.IInterface iinterface = iBinder.queryLocalInterface("com.galrovex.nrg.player.library.modules.scanner.IScanMediaService");
                if(iinterface != null && (iinterface instanceof com.galrovex.nrg.player.library.modules.scanner.IScanMediaService))
                    iScanMediaService = (com.galrovex.nrg.player.library.modules.scanner.IScanMediaService)iinterface;
                else
                    iScanMediaService = new com.galrovex.nrg.player.library.modules.scanner.IScanMediaService.Stub.Proxy(iBinder);
            }
            return iScanMediaService;
        }

        public android.os.IBinder asBinder()
        {
            return this;
        }

        /**
         * Reads arguments from the request parcel, calls the matching method and writes the reply.
         * Unknown codes fall through to Binder.onTransact. A true return means the code was
         * handled.
         */
        public boolean onTransact(int i, android.os.Parcel parcel, android.os.Parcel parcel1, int j)
            throws android.os.RemoteException
        {
            boolean flag;
            int k;
            boolean flag1;
            switch(i)
            {
            // Matches IBinder.INTERFACE_TRANSACTION: the reply carries the descriptor string, and
            // no token is checked.
            case 1598968902: 
                parcel1.writeString("com.galrovex.nrg.player.library.modules.scanner.IScanMediaService");
                flag = true;
                break;

            case 1: // '\001'
                // Rejects requests whose token names a different interface; every method case does
                // this before reading arguments.
                parcel.enforceInterface("com.galrovex.nrg.player.library.modules.scanner.IScanMediaService");
                // Booleans travel as ints, and any nonzero value reads as true.
                if(parcel.readInt() != 0)
                    flag1 = true;
                else
                    flag1 = false;
                startScan(flag1);
                parcel1.writeNoException();
                flag = true;
                break;

            case 2: // '\002'
                parcel.enforceInterface("com.galrovex.nrg.player.library.modules.scanner.IScanMediaService");
                boolean flag2 = isScanning();
                // The no-exception header must come before the value, because the Proxy reads the
                // header first.
                parcel1.writeNoException();
                // Encoded as 1 or 0 to match the Proxy's nonzero test.
                if(flag2)
                    k = 1;
                else
                    k = 0;
                parcel1.writeInt(k);
                flag = true;
                break;

            case 3: // '\003'
                parcel.enforceInterface("com.galrovex.nrg.player.library.modules.scanner.IScanMediaService");
                int j2 = getProgress();
                parcel1.writeNoException();
                parcel1.writeInt(j2);
                flag = true;
                break;

            case 4: // '\004'
                parcel.enforceInterface("com.galrovex.nrg.player.library.modules.scanner.IScanMediaService");
                int k1 = getMax();
                parcel1.writeNoException();
                parcel1.writeInt(k1);
                flag = true;
                break;

            case 5: // '\005'
                parcel.enforceInterface("com.galrovex.nrg.player.library.modules.scanner.IScanMediaService");
                int l = getStage();
                parcel1.writeNoException();
                parcel1.writeInt(l);
                flag = true;
                break;

            default:
                flag = super.onTransact(i, parcel, parcel1, j);
                break;
            }
            return flag;
        }

        /**
         * Client side for a binder in another process. Each method obtains request and reply
         * parcels, writes the token and any argument, and calls transact with flags 0, which waits
         * for the reply. Both parcels are recycled in finally, even when the remote side throws.
         */
        private static final class Proxy
            implements com.galrovex.nrg.player.library.modules.scanner.IScanMediaService
        {

            public final android.os.IBinder asBinder()
            {
                return remote;
            }

            public final int getMax()
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    // The token lets enforceInterface on the server check that the request targets
                    // this interface.
                    parcel.writeInterfaceToken("com.galrovex.nrg.player.library.modules.scanner.IScanMediaService");
                    remote.transact(4, parcel, parcel1, 0);
                    // Rethrows an exception reported by the server before the result is read.
                    parcel1.readException();
                    return parcel1.readInt();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public final int getProgress()
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.galrovex.nrg.player.library.modules.scanner.IScanMediaService");
                    remote.transact(3, parcel, parcel1, 0);
                    parcel1.readException();
                    return parcel1.readInt();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public final int getStage()
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.galrovex.nrg.player.library.modules.scanner.IScanMediaService");
                    remote.transact(5, parcel, parcel1, 0);
                    parcel1.readException();
                    return parcel1.readInt();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public final boolean isScanning()
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                try
                {
                    parcel.writeInterfaceToken("com.galrovex.nrg.player.library.modules.scanner.IScanMediaService");
                    remote.transact(2, parcel, parcel1, 0);
                    parcel1.readException();
                    // Example: a reply int of 1 returns true, and 0 returns false.
                    return parcel1.readInt() != 0;
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            public final void startScan(boolean flag)
                throws android.os.RemoteException
            {
                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel1 = android.os.Parcel.obtain();
                int i;
                try
                {
                    parcel.writeInterfaceToken("com.galrovex.nrg.player.library.modules.scanner.IScanMediaService");
                    // Sent as 1 or 0; case 1 of onTransact decodes it.
                    if(flag)
                        i = 1;
                    else
                        i = 0;
                    parcel.writeInt(i);
                    // No return value is read, but the reply is still checked for a remote
                    // exception.
                    remote.transact(1, parcel, parcel1, 0);
                    parcel1.readException();
                }
                finally
                {
                    parcel1.recycle();
                    parcel.recycle();
                }
            }

            /**
             * The binder that every transact call goes through; asBinder also returns it.
             */
            private android.os.IBinder remote;

            Proxy(android.os.IBinder ibinder)
            {
                remote = ibinder;
            }
        }

    }


    /**
     * Transaction codes: startScan 1, isScanning 2, getProgress 3, getMax 4, getStage 5.
     */
    public abstract boolean isScanning()
        throws android.os.RemoteException;

    public abstract int getMax()
        throws android.os.RemoteException;

    public abstract int getProgress()
        throws android.os.RemoteException;

    public abstract int getStage()
        throws android.os.RemoteException;

    public abstract void startScan(boolean flag)
        throws android.os.RemoteException;

}
