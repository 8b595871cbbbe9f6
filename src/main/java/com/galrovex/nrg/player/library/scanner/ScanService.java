/*
 * Scans one file or directory named by the intent's data URI on a minimum-priority thread. The
 * action picks the operation: SCAN scans a single path, and SCAN_DIR scans a directory, recursing
 * if the "SCAN RECURSIVELY" extra is set, with the "SCAN ALL" flag passed on as well. The service
 * stops itself as soon as the thread starts, and the scan goes on independently of the service's
 * lifecycle.
 */
package com.galrovex.nrg.player.library.scanner;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galrovex.nrg.player.library.browser.file.FileBrowserManager;

import java.io.File;

/**
 * This class scans the path specified in intent data on a background thread.
 *
 */
public class ScanService extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null; //does not support binding
	}

    @Override
    public void onStart(final Intent intent, int startId)
    {
        super.onStart(intent, startId);
        if(intent != null && intent.getData() != null){
            String path = intent.getData().getPath();
            if(path != null)
            {
                // The canonical path and the "SCAN ALL" flag are computed on the calling thread,
                // before the worker starts, and captured as finals.
                final String canonicalPath = FileBrowserManager.canonicalPath(new File(path));
                final boolean scanAll = intent.getBooleanExtra("SCAN ALL", false);
                System.gc();
                Thread scanThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A new MediaFileScanner is created inside each worker thread. Any action
                        // other than the two below leaves it unused.
                        MediaFileScanner fileScanner = new MediaFileScanner(getApplicationContext());
                        String action = intent.getAction();
                        if (action.equals("com.galrovex.nrg.player.scanner.SCAN"))
                        {
                            fileScanner.scanPath(canonicalPath);
                        }else if(action.equals("com.galrovex.nrg.player.scanner.SCAN_DIR"))
                        {
                            fileScanner.scanDirectories(canonicalPath,
                                    intent.getExtras().getBoolean("SCAN RECURSIVELY"), scanAll);
                        }
                    }
                });
                scanThread.setPriority(Thread.MIN_PRIORITY);
                scanThread.start();

                // Called right after the thread starts, without waiting for it. The service ends
                // while the scan keeps running on its own thread.
                stopSelf();
            }
        }
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
