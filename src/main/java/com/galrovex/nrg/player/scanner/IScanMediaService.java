package com.galrovex.nrg.player.scanner;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * @brief Scan media service interface for work
 * with multimedia file system
 */
public interface IScanMediaService extends IInterface {
    /**
     * Every method declares RemoteException because calls may cross a process boundary through the
     * binder.
     */
    public boolean isScanning() throws RemoteException;

    public int getState() throws RemoteException;

    public int getMax() throws RemoteException;

    public int getProgress() throws RemoteException;

	void setRescanEnabled(boolean val) throws RemoteException;
}
