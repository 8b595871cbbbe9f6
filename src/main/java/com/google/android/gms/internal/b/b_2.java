/*
 * Binder base class that routes incoming transactions to the overridable method a. Codes up to
 * 16777215, the last user transaction code, first have their interface token checked against the
 * descriptor passed to the constructor. Larger codes go to Binder's own handling, and reach a only
 * if that declines them. The base a handles nothing and returns false.
 */
package com.google.android.gms.internal.b;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class b_2 extends Binder implements IInterface {
    private static d a = null;

    @Override
    public boolean onTransact(int opId, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (opId > 16777215) {
            if (super.onTransact(opId, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        if (a(opId, data, reply)) {
            return true;
        }
        return false;
    }

    protected b_2(String str) {
        attachInterface(this, str);
    }

    protected boolean a(int opId, Parcel data, Parcel reply) throws RemoteException {
        return false;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
