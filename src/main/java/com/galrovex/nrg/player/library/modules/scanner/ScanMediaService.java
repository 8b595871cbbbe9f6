/*
 * Runs the library scan on a low-priority background thread and reports its progress through a
 * notification and through the IScanMediaService binder. start() or a bound client calls
 * startScan, which refuses when a scan is running or automatic search is off. The thread goes
 * through its stages in order: an optional first-time library scan, the regular library scan, an
 * optional playlist import, the song update and the file-system scan. It then refreshes the
 * library and broadcasts completion. The scan thread, the progress receiver and binder callers
 * share the stage, progress and max fields.
 */
package com.galrovex.nrg.player.library.modules.scanner;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.NotificationCompat;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.modules.content.manager.LibraryManager;
import com.galrovex.nrg.player.library.modules.playlists.system.PlaylistPrefs;
import com.galrovex.nrg.player.playback.ui.PlaybackActivity;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.db.DbContracts;
import com.galrovex.nrg.skins.utils.ImageUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class ScanMediaService extends Service {
	
	/**
	 * Created with the service and returned from every bind.
	 */
	private final ScanBinder binder = new ScanBinder(this);
	
	LibraryScanner libraryScanner;
	FileSystemScanner fileSystemScanner;
	SongUpdater songUpdater;

	NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private String notificationText;

	private Bitmap notificationIcon;
	 
	 /**
	  * The latest start id. stopSelf(startId) stops the service only if no newer start has arrived
	  * since.
	  */
	 int startId = -1;

    /**
     * Example: without a first scan the thread sets stages 2, 5, 3 and then 0; with one it sets 1,
     * 2, 4, 5, 3 and then 0.
     */
    int scanStage = 0;//0 не сканирует, 1 - первый запуск скан андроид либы, 2 - сканит не первый раз, 3 - фс, 4 - скан плейлистов, 5 - друг

    private int progress = 5;
 	private int max = 100;

    public static void start(Context context, boolean scanWithoutDialog) {
        Intent scanServiceIntent = new Intent(context, ScanMediaService.class);
        scanServiceIntent.setAction("scan");
        Bundle extras = new Bundle();
        // The key is added only when true, so handleIntent reads its presence, not its value.
        if (scanWithoutDialog) {
            extras.putBoolean("first scan", true);
        }
        scanServiceIntent.putExtras(extras);
        context.startService(scanServiceIntent);
    }

    private void handleIntent(Intent intent, int startId) {
        this.startId = startId;

        // A null intent, as after a sticky restart, starts nothing.
        if (intent != null && "scan".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            startScan(extras.containsKey("first scan"));
        }
        // Stops at once when no scan thread is alive after this start; a running thread calls
        // stopSelf itself when it finishes.
        if (!isScanning()) {
            stopSelf(startId);
        }
    }

    private Thread scanThread;

    private boolean isScanning() {
		// A thread that has finished counts as not scanning, so a new scan can start.
		return scanThread != null && scanThread.isAlive();
	}

	/**
	 * Заполняет parent_dir у песен, для которых он не задан
	 */
	static void fillParentDirs(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		// Only rows without a parent_dir are read. Rows whose file is missing stay null and are
		// read again on the next call.
		Cursor cursor = contentResolver.query(DbContracts.Songs.CONTENT_URI, new String[] { "path", "_id" },
				"parent_dir IS NULL", null, null);
		if (cursor != null) {
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop does not
			// run.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ContentValues values = new ContentValues();
				File file = new File(cursor.getString(0));
				if (file.exists()) {
					try {
						// The canonical path resolves links and relative parts, so one folder is
						// always stored with the same spelling.
						values.put("parent_dir", file.getParentFile().getCanonicalPath());
						contentResolver.update(DbContracts.Songs.CONTENT_URI, values,
								"_id = " + cursor.getInt(1), null);
					} catch (Exception e) {
						Logger.log("ScanMediaService", "Fail get canonical path for parent directory", e);
					}
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	/**
	 * Переводит date_added, сохранённые в миллисекундах, в секунды
	 */
	static void fixDateAdded(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		// Values above the threshold are taken as milliseconds. Example: 1500000000000 becomes
		// 1500000000, which no longer matches the filter, so repeated calls leave it alone.
		Cursor cursor = contentResolver.query(DbContracts.Songs.CONTENT_URI,
				new String[] { "date_added", "_id" }, "date_added > 100000000000", null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ContentValues values = new ContentValues();
				values.put("date_added", Long.valueOf(cursor.getLong(0) / 1000L));
				contentResolver.update(DbContracts.Songs.CONTENT_URI, values, "_id = " + cursor.getInt(1), null);
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	/**
	 * Поиск нового контента в фоновом потоке
     * @return <code>true</code> если сканирование запущено, <code>false</code> в противном случае
	 */
    private synchronized boolean startScan(final boolean firstScan) {
		if (!isScanning()) {
			// The automatic-search preference defaults to true when it was never set.
			if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getResources().getString(R.string.search_new_songs_automaticaly_pref), true)) {
				return false;
			}
			
			scanThread = new Thread(new Runnable() {		
				@Override
				public void run() {
					// Сохраняем дату последнего сканирования
					Cursor c = getContentResolver().query(
							Media.EXTERNAL_CONTENT_URI, new String[] { Media.DATE_ADDED },
							Media.IS_MUSIC + " = 1" + 
							" OR " + 
							Media.IS_PODCAST + " = 1",
							null, MediaStore.MediaColumns.DATE_ADDED + " DESC LIMIT 1");
					
					if (c != null) {						
						if (c.getCount() > 0) {
							c.moveToFirst();
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("last scan", c.getLong(0)).commit();
						}
						c.close();
					}
					
					IntentFilter intentFilter = new IntentFilter("ALL SCAN PROGRESS");
					final ProgressReceiver br = new ProgressReceiver();					
					// Registered before any scanner runs, so their progress broadcasts reach the
					// notification; it is unregistered near the end.
					registerReceiver(br, intentFilter);															

					fillParentDirs(getApplicationContext());

					fixDateAdded(getApplicationContext());

					if (firstScan) {
						scanStage = 1;
						// Each stage resets the bar to 5 of 100 until a progress broadcast
						// replaces it.
						updateProgress(100, 5);
						try {
							libraryScanner.scan(firstScan);
						} catch (Exception e) {
							Logger.log("ScanMediaService", "Fail to scan android library first time", e);
						}
						sendBroadcast(new Intent("scan queue finished"));
					}
					
					scanStage = 2;
					updateProgress(100, 5);
					try {
						libraryScanner.scan(false);
					} catch (Exception e) {
						Logger.log("ScanMediaService", "Fail to scan android library", e);
					}

					// Если первый запуск - делаем скан стандартных плейлистов
					if (firstScan) {
						scanStage = 4;
						updateProgress(100, 5);
						try {
							PlaylistPrefs.importPlaylists(ScanMediaService.this,false);
							PlaylistPrefs.syncPlaylists(ScanMediaService.this);
						} catch (Exception e) {
							Logger.log("ScanMediaService", "Fail to scan android library playlists", e);
						}
					}

					scanStage = 5;
				    updateProgress(100, 5);
					songUpdater.update();

					scanStage = 3;
					updateProgress(100, 5);
					try {
						// The same call form that ScanService uses with its recursive and scan-all
						// flags, here with both set to true from the /mnt root.
						fileSystemScanner.scanDirectory("/mnt", true, true);
					} catch (Exception e) {
						Logger.log("ScanMediaService", "Fail to scan file system", e);
					}

					LibraryManager.getInstance(ScanMediaService.this).refresh(ScanMediaService.this);
					
					// Информируем плеер о новом контенте
					sendBroadcast(new Intent("UPDATE SELECTED SONGS"));

					try {
						// Catching IllegalArgumentException keeps a failed unregister from ending
						// the thread before the notification is cleared and stopSelf runs.
						unregisterReceiver(br);
					} catch (IllegalArgumentException e) {
						Logger.log("ScanMediaService", "Strange error on unregister scan media service receiver", e);
					}
					
					// The same id that updateProgress posts under, so this removes the progress
					// notification.
					notificationManager.cancel(121086);
					
					// Stage 0 is set before SCAN FINISHED is sent, so listeners that query
					// getStage see the idle value.
					scanStage = 0;
                    sendBroadcast(new Intent("SCAN FINISHED"));
					stopSelf(startId);
				}
			});
			// Lowest priority, so the scan competes less with playback and the UI.
			scanThread.setPriority(Thread.MIN_PRIORITY);
			scanThread.start();
            return true;
		} else {
            return false;
        }
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		libraryScanner = new LibraryScanner(getApplicationContext());
		fileSystemScanner = new FileSystemScanner(getApplicationContext());
		songUpdater = new SongUpdater(getApplicationContext());

		 // Инициализируем нотификатор
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);
		notificationText = getResources().getString(R.string.notification_searching_new_songs);

        final Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.status_notification);
        if (Build.VERSION.SDK_INT >= 21) {
            // Copies the bitmap into a mutable ARGB_8888 bitmap, then draws it onto itself through
            // a SRC_IN filter. This keeps each pixel's alpha but replaces its colour with the
            // accent colour. The original is recycled because only the copy is kept.
            notificationIcon = bm.copy(Bitmap.Config.ARGB_8888, true);
            Paint paint = new Paint();
            paint.setColorFilter(new PorterDuffColorFilter(ImageUtils.getAccentColor(), PorterDuff.Mode.SRC_IN));
            Canvas canvas = new Canvas(notificationIcon);
            canvas.drawBitmap(notificationIcon, 0, 0, paint);
            bm.recycle();
        }
         else {
        notificationIcon = bm;
        }

        notificationBuilder.setContentTitle(notificationText);
        notificationBuilder.setSmallIcon(R.drawable.status_notification_scan);
        notificationBuilder.setLargeIcon(notificationIcon);
        // Progress updates re-post the same notification; this keeps them silent after the first.
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setAutoCancel(false);
		if (Build.VERSION.SDK_INT >= 21) {
			notificationBuilder.setColor(ImageUtils.getAccentColor());
		}
		
		Intent notificationIntent = new Intent(getApplicationContext(), PlaybackActivity.class);
		notificationIntent.putExtra("not fresh launch", true);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
		notificationBuilder.setContentIntent(contentIntent);
	}
	
	@Override
	public void onDestroy() {
		if(notificationIcon != null) {
			notificationIcon.recycle();
		}
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
        handleIntent(intent, startId);
	}
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent, startId);
        return START_STICKY;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks for onRebind on a later bind. The service stays alive while a scan
        // thread runs.
        if (!isScanning()) {
            stopSelf(startId);
        }
        return true;
    }

    public static final class ScanBinder extends IScanMediaService.Stub {

		/**
		 * Weak, so a binder held by a client does not keep a destroyed service reachable.
		 */
		WeakReference service;

		public ScanBinder(ScanMediaService s) {
			service = new WeakReference(s);
		}

		@Override
        public final void startScan(boolean scanWithoutDialog) {
			((ScanMediaService) service.get()).startScan(scanWithoutDialog);
		}

		@Override
        public final boolean isScanning() {
			return ((ScanMediaService) service.get()).isScanning();
		}

		@Override
        public final int getProgress() {
			return ((ScanMediaService) service.get()).progress;
		}

		@Override
        public final int getMax() {
			return ((ScanMediaService) service.get()).max;
		}

		@Override
        public final int getStage() {
			return ((ScanMediaService) service.get()).scanStage;
		}
	}

	/**
	 * Ignores broadcasts whose file count is 0 or absent, since Bundle.getInt returns 0 for a
	 * missing key.
	 */
	final class ProgressReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			int max = intent.getExtras().getInt("SCAN ALL FILES COUNT");
			int progress = intent.getExtras().getInt("SCAN ALL PROGRESS");
			
			if (max > 0) {				
				updateProgress(max, progress);			
			}		
		}
	}
	
	/**
	 * Synchronized because the scan thread and the receiver on the main thread both call it. The
	 * notification is re-posted under one id, so it updates in place.
	 */
	private synchronized void updateProgress(int max, int progress) {
		this.progress = progress;
		this.max = max;
		notificationBuilder.setContentText(notificationText);
		notificationBuilder.setProgress(max, progress, false);
		notificationManager.notify(121086, notificationBuilder.build());
	}
}
