/*
 * Scans one file or one directory named by a start intent's data URI, on a separate low-priority
 * thread for each start. The action selects a single-file scan or a directory scan, and the
 * directory scan takes its recursion and scan-all flags from the extras. Each thread stops the
 * service with its own start id when done.
 */
package com.galrovex.nrg.player.library.modules.scanner;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galrovex.nrg.player.library.ui.PathUtils;

import java.io.File;

public class ScanService extends Service {
		
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart(final Intent intent, final int startId) {
		super.onStart(intent, startId);
		
		// Intents without a data path start no thread and do not stop the service.
		if (intent != null && intent.getData() != null) {
			String str = intent.getData().getPath();
			
			if (str != null) {
				final String scanPath = PathUtils.getPath(new File(str));
				final boolean scanAll = intent.getBooleanExtra("SCAN ALL", false);
				System.gc();
				Thread t = new Thread(new Runnable() {							
					@Override
					public void run() {
						FileSystemScanner scanner = new FileSystemScanner(getApplicationContext());
						
						String action = intent.getAction();
				
						if (action.equals("com.galrovex.nrg.player.scanner.SCAN")) {
							scanner.scanFile(scanPath);
						} else if (action.equals("com.galrovex.nrg.player.scanner.SCAN_DIR")) {
							scanner.scanDirectory(scanPath, intent.getExtras().getBoolean("SCAN RECURSIVELY"), scanAll);							
						}				
						// Stopping with this start id leaves the service running while a later
						// start is still pending.
						stopSelf(startId);
					}
				});
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();			
				
				// The scan thread stops the service when its scan is done.
			}
		}
	}
}
