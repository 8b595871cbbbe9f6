/*
 * Runs a library scan on a background thread and reports its progress in a notification and to
 * bound clients through ScanBinder. start() sends a "scan" intent; handleCommand passes it to
 * startScan, which starts at most one thread and only if automatic search is enabled. That thread
 * runs the MediaLibraryUpdater, SongIndexer and FolderScanner steps in a fixed order, setting
 * scanState and resetting the progress before each step. When the steps end it cancels the
 * notification, broadcasts "SCAN FINISHED" and stops the service.
 */
package com.galrovex.nrg.player.scanner;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.activity.PlaybackActivity;
import com.galrovex.nrg.player.db.AudioStore;
import com.galrovex.nrg.player.service.ForegroundService;
import com.galrovex.nrg.player.utils.Logger;

import java.io.File;

/**
 * 
 * @brief Service that scans media in a background thread
 * and updates the internal song database
 */
public class ScanMediaService extends ForegroundService {
	private final ScanBinder binder = new ScanBinder(this);
	
	FolderScanner folderScanner;
	MediaLibraryUpdater mediaScanner;
	SongIndexer songIndexer;
	
	/**
	 * Holds the newest start id; stopSelf(lastStartId) then stops the service only if no later
	 * start has arrived.
	 */
	int lastStartId = -1;
	
	private Thread scanThread;

	/**
	 * 0 when idle; the scan thread sets 1, 2, 4, 5 and 3 in that order while it runs, then sets 0
	 * again.
	 */
	int scanState = 0;
	
	/**
	 * Posting under the same id replaces the previous notification instead of adding another one.
	 */
	private synchronized void updateProgress(int max, int progress){
		this.progress = progress;
		this.max = max;
		notificationBuilder.setContentText(notificationText);
		notificationBuilder.setProgress(max, progress, false);
		notificationManager.notify(121086, notificationBuilder.build());
	}
	private int progress = 5;
	private int max = 100;
	
	final boolean isThreadAlive(){
		return scanThread != null && scanThread.isAlive();
	}
	
	final int getState(){
		return scanState;
	}
	
	final int getMax(){
		return max;
	}
	
	final int getProgress() {
		return progress;
	}
	
	/**
	 * Every scan step begins at 5 of 100, so the bar is not empty.
	 */
	final void resetProgress() {
		updateProgress(100, 5);
	}

	final void cancelNotification(){
		notificationManager.cancel(121086);
	}
	
    protected void saveLastScan() {

        // Putting LIMIT 1 in the sort order returns only the newest row; when there are no rows
        // nothing is saved.
        Cursor cursor = getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.AudioColumns.DATE_ADDED},
                "is_music = 1 OR is_podcast = 1", null,
                "date_added DESC LIMIT 1");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                long lastTime = cursor.getLong(0);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putLong("last scan", lastTime).commit();
            }
            cursor.close();
        }
    }

	private void clearDateAdded(Context context){
		ContentResolver cr = context.getContentResolver();
		// dates stored in milliseconds are converted to seconds
		String query = "date_added > 100000000000";
		Cursor cur = cr.query(AudioStore.CONTENT_URI, new String[]{"date_added", "_id"}, query, null, null);
		if(cur != null){
			// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
			// runs.
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				ContentValues values = new ContentValues();
				values.put("date_added", cur.getLong(0)/1000);
				String where = "_id = "+cur.getInt(1);
				cr.update(AudioStore.CONTENT_URI, values, where, null);
				cur.moveToNext();
			}
			cur.close();
		}
	}

	private NotificationManager  notificationManager;
	private Bitmap icon;
	private NotificationCompat.Builder notificationBuilder;
	private String notificationText;
	
	/**
	 * Start scanner service with the "scan" action
	 * @param context - context of application to start service
	 * @param first_scan - whether the steps done only on the first scan are run too
	 */
	public static void start(Context context, boolean first_scan){
		Intent intent = new Intent(context, ScanMediaService.class);
		intent.setAction("scan");
		
		Bundle args = new Bundle();
		// The key is only added when true, and handleCommand checks for the key alone, so its
		// value is never read.
		if(first_scan) args.putBoolean("first scan", true);
		intent.putExtras(args);
	
		context.startService(intent);
	}
	
	private void handleCommand(Intent intent, int startId){
		lastStartId = startId;
		// getExtras() must not be null here; start() always adds a bundle, even an empty one.
		if (intent != null && "scan".equals(intent.getAction())) {
			startScan(intent.getExtras().containsKey("first scan"));
		}
		// When no scan thread is running, for example because automatic search is off, the service
		// stops at once.
		if (!isThreadAlive())
			stopSelf(startId);
	}
	
	/**
	 * Start scanner in new thread if it's not already started and if it's enabled in settings
	 * @param first_scan - whether the steps done only on the first scan are run too
	 * @return true if a scan thread was started
	 */
	private boolean startScan(final boolean first_scan){
		if (isThreadAlive()) return false;
		if(!isAutoSearchEnabled()) return false;
		scanThread = new Thread(new Runnable() {
			//scan thread
			@Override
			public void run() {
				// Records the newest MediaStore date before any scan step runs.
				saveLastScan();
				IntentFilter logFilter = new IntentFilter("ALL SCAN PROGRESS");		
				ScanProgressReceiver scanProgressReceiver = new ScanProgressReceiver(ScanMediaService.this);
				// This receiver stays registered only while the thread runs and is removed before
				// the finish broadcast.
				registerReceiver(scanProgressReceiver, logFilter);
				fixParentDirs(getApplicationContext());
                clearDateAdded(getApplicationContext());

                // each step sets the scan state reported by getState()
                if (first_scan) {
					// These steps run only on a first scan, and the "scan queue finished"
					// broadcast follows the first pass.
					scanState = 1;
					resetProgress();
					mediaScanner.scan(first_scan);
					sendBroadcast(new Intent("scan queue finished"));
				}
				
				scanState = 2;
				resetProgress();
				mediaScanner.scan(false);
				
				if (first_scan) {
					scanState = 4;
					resetProgress();
					mediaScanner.scanExisting(false);
				}

				scanState = 5;
				resetProgress();
				songIndexer.index();
				
				scanState = 3;
				resetProgress();
				folderScanner.scan("/mnt", true, true);

				try {
					unregisterReceiver(scanProgressReceiver);
				} catch (IllegalArgumentException e) {
					Logger.log("ScanMediaService", "Strange error on unregister scan media service receiver", e);
				}

				cancelNotification();
				
				scanState = 0;
				
				Intent finishedIntent = new Intent("SCAN FINISHED");
				sendBroadcast(finishedIntent);
				
				// Stops the service unless another start arrived after lastStartId was stored.
				ScanMediaService.this.stopSelf(lastStartId);
			}
		});
		scanThread.setPriority(Thread.MIN_PRIORITY); // low priority do the job
		scanThread.start();		
		return true;
	}
	
	final void fixParentDirs(Context context){
		ContentResolver cr = context.getContentResolver();
		String query = "parent_dir IS NULL";
		Cursor cur = cr.query(AudioStore.CONTENT_URI, new String[]{"path", "_id"}, query, null, null);
		if(cur != null){
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				ContentValues values = new ContentValues();
				File file = new File(cur.getString(0));
				// Rows whose file does not exist keep a null parent_dir and are tried again on the
				// next scan.
				if(file.exists()){
					try {
						String dir = file.getParentFile().getCanonicalPath();
						values.put("parent_dir", dir);
						String where = "_id = "+cur.getInt(1);
						cr.update(AudioStore.CONTENT_URI, values, where, null);
					}catch (Exception e) {
						Logger.log("ScanMediaService", "Fail get canonical path for parent directory", e);
					}
				}
				cur.moveToNext();
			}
			cur.close();
		}	
	}
	
	private boolean isAutoSearchEnabled(){
		// Automatic search counts as enabled when the preference has never been set.
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
			getBoolean(getResources().getString(R.string.search_new_songs_automaticaly_pref), true);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// stop the service once unbound, unless a scan is running
		if (!isThreadAlive())
			this.stopSelf(lastStartId);
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mediaScanner = new MediaLibraryUpdater(getApplicationContext());
		folderScanner = new FolderScanner(getApplicationContext());
		songIndexer = new SongIndexer(getApplicationContext());
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Resources res = getResources();
		icon = BitmapFactory.decodeResource(res, R.drawable.status_notification);
		
		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setContentTitle(res.getString(R.string.notification_searching_new_songs))
		.setSmallIcon(R.drawable.status_notification_scan)
		.setLargeIcon(icon)
		.setOnlyAlertOnce(true)
		.setAutoCancel(false);
		
		final Intent playerIntent = new Intent(getApplicationContext(), PlaybackActivity.class);
        // Tapping the scan notification opens PlaybackActivity in a new task.
        PendingIntent pendIntent = PendingIntent.getActivity(getApplicationContext(), 0, playerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
		notificationBuilder.setContentIntent(pendIntent);
		
		notificationText = res.getString(R.string.notification_searching_new_songs);
	}
	
	@Override
	public void onDestroy() {
		if (icon != null) {
			// The large icon bitmap is only needed while the service lives, so it is recycled
			// here.
			icon.recycle();
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent, startId);
		// A sticky restart delivers a null intent, so handleCommand starts no scan and stops the
		// service unless a scan thread is alive.
		return START_STICKY;
	}
}
