/*
 * Android remote interface for a service that uploads a file to a folder, retries, cancels or
 * reports the status of single uploads by integer id, or cancels all of them.
 */
package com.galrovex.nrg.player.stream.fshared.upload;

import android.os.IInterface;
import android.os.RemoteException;

public interface IForSharedUploadService extends IInterface {

	public void uploadFile(String filePath, String folderId) throws RemoteException;

	public void cancelAllUploads() throws RemoteException;

    public void uploadAgain(int uploadId) throws RemoteException;

    public void cancelUpload(int uploadId) throws RemoteException;

    public int getUploadStatus(int uploadId) throws RemoteException;

}
