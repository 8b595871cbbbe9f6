/*
 * Runs the full media-library scan on a background HandlerThread, started by a "scan" intent and
 * gated by the auto-scan preference. The single posted job saves the newest MediaStore date as
 * "last scan" and registers a progress receiver. It then takes one of two branches. On a first
 * scan it stores storage paths and runs a complete library scan. Otherwise it fills missing parent
 * directories and converts millisecond dates. Both branches then scan the MediaStore library, sync
 * playlists (first scan only), remove stale entries, scan "/mnt" and fill album covers. Bound
 * clients read scanStep and the progress fields through ScanBinder, and finishScan always ends the
 * thread and requests a stop.
 */
package com.galrovex.nrg.player.library.scanner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.artwork.CoverManager;
import com.galrovex.nrg.player.library.playlist.PlaylistManager;
import com.galrovex.nrg.player.playback.ui.main.view.PlaybackActivity;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.db.MusicContract;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class ScanMediaService extends Service
{
	/**
	 * Exposes the scan state to bound clients. The service is held through a WeakReference, so the
	 * binder does not by itself keep the service reachable.
	 */
	public static final class ScanBinder extends IScanMediaService.ScanMediaServiceStub
	{
		WeakReference<ScanMediaService> serviceRef;

		public ScanBinder(ScanMediaService service)
		{
			this.serviceRef = new WeakReference<>(service);
		}

		@Override // com.galrovex.nrg.player.library.scanner.IScanMediaService
		public final boolean isScanning() throws RemoteException
		{
			return this.serviceRef.get().isScanning();
		}

		@Override // com.galrovex.nrg.player.library.scanner.IScanMediaService
		public final int getProgress() throws RemoteException
		{
			return this.serviceRef.get().progressMax;
		}

		@Override // com.galrovex.nrg.player.library.scanner.IScanMediaService
		public final int getTotal() throws RemoteException
		{
			return this.serviceRef.get().progress;
		}

		@Override // com.galrovex.nrg.player.library.scanner.IScanMediaService
		public final int getState() throws RemoteException
		{
			return this.serviceRef.get().scanStep;
		}
	}
	/**
	 * The same id is used by notify and cancel, so each progress update replaces the one
	 * notification and hideNotification removes it.
	 */
	private static final int NOTIFICATION_ID = 121086;
	private final ScanBinder binder = new ScanBinder(this);
	LibraryCleaner libraryUpdater;
	MediaFileScanner fileSystemScanner;
	MediaLibraryScanner libraryScanner;

	private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;
    private Bitmap notificationIcon;

    private String searchingTitle;
	/**
	 * The start id most recently delivered to handleScanIntent, passed to stopSelf. It is -1 until
	 * the first start command.
	 */
	int startId;
	/**
	 * A new thread is created for each scan. The service counts as scanning while this thread is
	 * non-null and alive.
	 */
	HandlerThread scanThread;

	/**
	 * Copied from showNotification when a scan begins. It decides whether updateProgress shows the
	 * progress notification or hides it.
	 */
	private boolean firstScan;

	/**
	 * The current step, read by clients through getState. The values are 0 when idle, 1 for
	 * first-scan setup, 2 for the MediaStore library, 4 for playlists, 5 for cleaning and 3 for
	 * the file system, set in that order during a run.
	 */
	int scanStep;
	private int progressMax;
	private int progress;

	/**
	 * Starts the service with action "scan", which handleScanIntent requires. The extras may carry
	 * "first scan" and "manual scan" flags, and null extras are simply not attached.
	 */
	public static void start(Context context, Bundle extras) {

		Intent startScanning =
			new Intent(context, ScanMediaService.class);
			startScanning.setAction("scan");
		if (extras != null) {
			startScanning.putExtras(extras);
		}

		context.startService(startScanning);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.startId = -1;
		this.scanStep = 0;

        progressMax = 5;
        progress = 100;

		// All three workers are built with the application context and live as long as this
		// service instance.
		this.libraryScanner = new MediaLibraryScanner(getApplicationContext());
		this.fileSystemScanner = new MediaFileScanner(getApplicationContext());
		this.libraryUpdater = new LibraryCleaner (getApplicationContext());

        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder is configured once here and reused. updateProgress later only sets the
        // content text and progress, then builds and posts it.
        this.notificationBuilder = new Notification.Builder(this);

        searchingTitle = getResources().getString(R.string.notification_searching_new_songs);

        Bitmap rawNotificationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.status_notification);
        // On API 21+ the large icon is tinted. SRC_IN keeps each pixel's alpha and replaces its
        // colour with the interface colour. The mutable copy is drawn onto itself, and the decoded
        // original is recycled.
        if (Build.VERSION.SDK_INT >= 21)
        {
            Bitmap copy = rawNotificationIcon.copy(Bitmap.Config.ARGB_8888,true);
            Paint p = new Paint();
            ColorFilter filter = new PorterDuffColorFilter (ImageUtils.getTertiaryColor(), PorterDuff.Mode.SRC_IN);
            p.setColorFilter(filter);
            Canvas canvas = new Canvas(copy);
            canvas.drawBitmap(copy, 0, 0, p);
            rawNotificationIcon.recycle();
            notificationIcon = copy;
        }
        else
        {
            notificationIcon = rawNotificationIcon;
        }

        notificationBuilder.setContentTitle(searchingTitle)
                .setSmallIcon(R.drawable.status_notification_scan)
                .setLargeIcon(notificationIcon)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false);

        if (Build.VERSION.SDK_INT >= 21)
            notificationBuilder.setColor(ImageUtils.getTertiaryColor());

        // Tapping the notification opens PlaybackActivity with the "not fresh launch" extra.
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is fired from outside an activity.
        Intent notificationIntent = new Intent(getApplicationContext(), PlaybackActivity.class);
        notificationIntent.putExtra("not fresh launch", true);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext() , 0,
                notificationIntent, 0);
        notificationBuilder.setContentIntent(pendingIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

    @Override
    public boolean onUnbind(Intent intent)
    {
        if (!isScanning())
        {
           stopSelf(this.startId);
        }
        return true;
    }

    @Override
	public void onDestroy() {
        if (notificationIcon != null)
        {
            notificationIcon.recycle();
        }
        this.libraryScanner.refresh();
		this.fileSystemScanner.release();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleScanIntent(intent, startId);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        handleScanIntent(intent, startId);
        // After the process is killed the system may restart the service with a null intent.
        // handleScanIntent then starts no scan and stops the service again.
        return START_STICKY;
    }

    private void handleScanIntent(Intent intent, int startId)
    {
        // Keeping the newest id means a stopSelf(startId) issued later stops the service only if
        // no newer start request arrived in the meantime.
        this.startId = startId;

        if (intent != null && "scan".equals(intent.getAction()))
        {
            // "first scan" drives both the complete branch and the notification, while "manual
            // scan" only turns on the notification. For example, manual true and first false shows
            // progress but skips the first-scan setup and the playlist step.
            final boolean complete = intent.getBooleanExtra("first scan", false);
            boolean showNotification = intent.getBooleanExtra("first scan", false)
                    || intent.getBooleanExtra("manual scan", false);

            // A request that arrives while a scan thread is alive starts nothing new. It only
            // updates startId, so the running scan's final stopSelf uses that newer id.
            if (!isScanning())
            {
                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(
                                getApplicationContext());

                String autoScan =
                        getResources().getString(R.string.search_new_songs_automaticaly_pref);

                // The auto-scan preference defaults to true when unset. When it is false, no scan
                // starts for any request, manual or first, and the check at the end stops the
                // service.
                if (preferences.getBoolean(autoScan, true))
                {
                    firstScan = showNotification;
                    this.scanThread = new HandlerThread("scanner",
                            Process.THREAD_PRIORITY_BACKGROUND);
                    this.scanThread.start();
                    // The whole scan is one Runnable on the new looper. Every step below runs
                    // sequentially on that background thread.
                    new Handler(this.scanThread.getLooper()).post(new Runnable()
                    {
                         private ScanProgressReceiver receiver;

                         @Override
                        public final void run()
                         {
                           try
                           {
                             Context context = getApplicationContext();

                             // Set time of last scan
                             Cursor lastScanCursor = getContentResolver().query(
                                     MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]
                                     {MediaStore.Audio.AudioColumns.DATE_ADDED},
                                     MediaStore.Audio.AudioColumns.IS_MUSIC+" = 1 OR "+
                                     MediaStore.Audio.AudioColumns.IS_PODCAST+" = 1",
                                     null, MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC LIMIT 1");
                             if (lastScanCursor != null){
                                 try{
                                     if(lastScanCursor.moveToFirst()){
                                         SharedPreferences preferences =
                                                 PreferenceManager.getDefaultSharedPreferences(context
                                                         .getApplicationContext());
                                         preferences.edit().putLong("last scan",
                                                 lastScanCursor.getLong(0)).commit();
                                     }

                                 }finally{
                                     lastScanCursor.close();
                                 }
                             }

                             // Prepare the receiver
                             IntentFilter filter = new IntentFilter("ALL SCAN PROGRESS");
                             // The receiver is registered without a handler, so its onReceive runs
                             // on the main thread while the scan runs here. That is why
                             // updateProgress is synchronized.
                             receiver = new ScanProgressReceiver();
                             registerReceiver(receiver, filter);

                             // First-scan branch. It saves the default storage paths as the music
                             // folder list, runs a complete library scan and announces "scan queue
                             // finished". Here the library is scanned again at step 2 with
                             // complete set to false.
                             if (complete)
                             {
                                 scanStep = 1;
                                 updateProgress(100, 5);

                                 String musicFoldersPrefKey =
                                         getResources().getString(R.string.music_dirs_list);

                                 // Obtain a default music path
                                 String musicFolders = StoragePaths.getStoragePaths(
                                         ScanMediaService.this);

                                 // Save default folders into the settings
                                 PreferenceManager.getDefaultSharedPreferences(
                                         ScanMediaService.this).edit().putString(musicFoldersPrefKey,
                                         musicFolders).commit();

                                 try
                                 {
                                     libraryScanner.scanLibrary(complete);
                                 }
                                 catch (Exception e)
                                 {
                                     Logger.errorWithThrowable("ScanMediaService",
                                             "Fail to scan android library first time",e);
                                 }

                                 Intent intent = new Intent("scan queue finished");
                                 sendBroadcast(intent);
                             }
                             else
                             {
                                 // «Canonize» Parent Directories
                                 {
                                     ContentResolver resolver = context.getContentResolver();
                                     // Fills parent_dir for songs that have none, using the
                                     // canonical path of the file's parent directory. Rows whose
                                     // file no longer exists are left NULL, and a failure on one
                                     // row is logged without stopping the loop.
                                     Cursor songPathCursor = resolver.query(MusicContract.Song.CONTENT_URI,
                                             new String[]{"path", "song._id"},
                                             "parent_dir IS NULL", null, null);

                                     if (songPathCursor != null)
                                     {
                                         try
                                         {

                                             for (songPathCursor.moveToFirst(); !songPathCursor.isAfterLast(); songPathCursor.moveToNext())
                                             {
                                                 ContentValues values = new ContentValues();

                                                 File file = new File(songPathCursor.getString(0));
                                                 if(file.exists()){
                                                     try
                                                     {
                                                         values.put("parent_dir", file.getParentFile().getCanonicalPath());
                                                         // Each row is updated on its own, matched by its
                                                         // song._id value.
                                                         resolver.update(MusicContract.Song.CONTENT_URI, values,
                                                                 "song._id = " + songPathCursor.getInt(1), null);
                                                     } catch (Exception e)
                                                     {
                                                         Logger.errorWithThrowable("ScanMediaService", "Fail get canonical path for parent directory", e);
                                                     }
                                                 }
                                             }
                                         }
                                         finally
                                         {
                                             songPathCursor.close();
                                         }
                                     }
                                 }
                                 // «Canonize» Date added
                                 {
                                     ContentResolver resolver = context.getContentResolver();
                                     // Rows with date_added above 100000000000 are treated as
                                     // milliseconds and divided by 1000. For example,
                                     // 1600000000000 becomes 1600000000, and values already in
                                     // seconds stay below the threshold and are not touched.
                                     Cursor dateCursor = resolver.query(MusicContract.Song.CONTENT_URI,
                                             new String[]{"date_added", "song._id"},
                                             "date_added > 100000000000", null, null);

                                     if (dateCursor != null)
                                     {
                                         try
                                         {
                                             for (dateCursor.moveToFirst(); !dateCursor.isAfterLast(); dateCursor.moveToNext())
                                             {
                                                 ContentValues values = new ContentValues();
                                                 values.put("date_added", dateCursor.getLong(0) / 1000);
                                                 resolver.update(MusicContract.Song.CONTENT_URI, values,
                                                         "song._id = " + dateCursor.getInt(1), null);
                                             }
                                         } finally
                                         {
                                             dateCursor.close();
                                         }
                                     }
                                 }
                             }

                             // Scan a MediaStored library
                             scanStep = 2;
                             updateProgress(100, 5);

                             try
                             {
                                 libraryScanner.scanLibrary(false);
                             }
                             catch (Exception e)
                             {
                                 Logger.errorWithThrowable("ScanMediaService",
                                         "Fail to scan android library",e);
                             }

                             // Playlist sync and rebuild happen only on a first scan, after the
                             // MediaStore library has been imported.
                             if (complete)
                             {
                                 scanStep = 4;
                                 updateProgress(100, 5);
                                 try
                                 {
                                     PlaylistManager.syncPlaylists(ScanMediaService.this, false);
                                     PlaylistManager.rebuildAllPlaylists(ScanMediaService.this);
                                 }
                                 catch (Exception e)
                                 {
                                     Logger.errorWithThrowable("ScanMediaService",
                                             "Fail to scan android library playlists",e);
                                 }
                             }

                             // Clean deleted files
                             scanStep = 5;
                             updateProgress(100,5);
                             // This call has no try of its own. If it throws, the remaining steps
                             // are skipped, but the finally block still calls finishScan.
                             libraryUpdater.cleanStaleEntries();


                             // Scan a file system
                             scanStep = 3;
                             updateProgress(100, 5);
                             try
                             {
                                 // Scans the whole "/mnt" tree. In ScanService the same two
                                 // booleans come from the "SCAN RECURSIVELY" and "SCAN ALL"
                                 // extras.
                                 fileSystemScanner.scanDirectories("/mnt", true, true);
                             }
                             catch (Exception e)
                             {
                                 Logger.errorWithThrowable("ScanMediaService","Fail to scan file system",e);
                             }

                             // Fill in absent album covers
                             {
                                 // Fills missing album covers with a CoverManager created for this
                                 // run and stopped right after. Listeners are then told through
                                 // "UPDATE SELECTED SONGS" that song data may have changed.
                                 CoverManager coverManager = CoverManager.create(ScanMediaService.this);
                                 coverManager.updateAlbumCovers(ScanMediaService.this);
                                 coverManager.stop();

                                 // Notify of selection changes
                                 Intent intent = new Intent("UPDATE SELECTED SONGS");
                                 sendBroadcast(intent);
                             }

                           }
                           finally
                           {
                               // Always runs, even if a step throws. It unregisters the receiver, hides the notification,
                               // resets scanStep to 0, broadcasts "SCAN FINISHED", ends the looper
                               // thread and requests a stop.
                               finishScan();
                           }
                         }

                         private void finishScan()
                         {
                                 // receiver stays null if run failed before registering it. An
                                 // IllegalArgumentException from unregistering is logged so that
                                 // the rest of the cleanup still runs.
                                 if (receiver != null)
                                 {
                                     try
                                     {
                                         // Stop listening to the receiver
                                         unregisterReceiver(receiver);
                                     }
                                     catch (IllegalArgumentException e)
                                     {
                                         // Probably, receiver is not registered
                                         Logger.errorWithThrowable("ScanMediaService", "Strange error on unregister scan media service receiver", e);
                                     }
                                 }
                                 hideNotification();
                                 scanStep = 0;
                                 Intent intent = new Intent("SCAN FINISHED");
                                 sendBroadcast(intent);

                                 // quit() is called from inside the thread's own task, so the
                                 // thread ends once run returns. isScanning stays true until then.
                                 scanThread.quit();
                                 stopSelf(ScanMediaService.this.startId);
                         }
                     });
                }
            }
        }
        // Right after a scan is posted the thread is alive, so this does not stop it. Intents
        // without the "scan" action, a null intent or a disabled auto-scan preference all reach
        // stopSelf here.
        if (!isScanning())
        {
            stopSelf(startId);
        }
    }

	private boolean isScanning() {
		return this.scanThread != null && this.scanThread.isAlive();
	}

    /**
     * Called from the scan thread and from the progress receiver on the main thread. Without
     * firstScan it only cancels the notification, leaving progress and progressMax at their
     * previous values for binder clients.
     */
    private synchronized void updateProgress(int current, int total)
    {
        if (!firstScan)
        {
            hideNotification();
        }
        else
        {
            progressMax = total;
            progress = current;

            notificationBuilder.setContentText(searchingTitle);
            notificationBuilder.setProgress(current, total, false);
            try
            {
                // If posting the notification throws, the error is logged and any notification
                // still showing is cancelled, so a failed update leaves none behind.
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
            catch (Exception e)
            {
                Logger.errorWithThrowable("ScanMediaService","Fail to show start scan media notification", e);
                hideNotification();
            }
        }
    }

    final void hideNotification()
    {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Handles "ALL SCAN PROGRESS" broadcasts by reading the file count and position from the
     * extras. Broadcasts whose count is zero or negative are ignored.
     */
    final class ScanProgressReceiver extends BroadcastReceiver
	{
		private ScanProgressReceiver()
		{

		}

		@Override
        public final void onReceive(Context c, Intent intent)
        {
            int total = intent.getExtras().getInt("SCAN ALL FILES COUNT");
            int current = intent.getExtras().getInt("SCAN ALL PROGRESS");

            if (total > 0) {
                updateProgress(total, current);
            }
        }
    }
}
