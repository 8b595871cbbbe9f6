package com.galrovex.nrg.player.library.browser.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrovex.nrg.player.NrgApplication;

/**
 * MusicLibraryScannerListener
 *
 *         Listener for scanner messages.
 *         Passes scan progress to the callback and asks the library to update selected songs.
 */
public class MusicLibraryScannerListener extends BroadcastReceiver {
    private ScanCallback callback;
    private long lastUpdateTime;

    public MusicLibraryScannerListener(ScanCallback callback) {
        this.callback = callback;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        // Any action other than "SCAN FINISHED" is handled as a progress message.
        if (!"SCAN FINISHED".equals(intent.getAction())) {
            // while scanning, update selected songs at most every 3 seconds
            long currentTime = System.currentTimeMillis();
            // lastUpdateTime starts at 0, so the first progress message always sends an update.
            // After that, at most one is sent per 3000 ms.
            if (currentTime - lastUpdateTime > 3000) {
                lastUpdateTime = currentTime;
                sendSelectionUpdate();
            }

            int totalFiles = intent.getExtras().getInt("SCAN ALL FILES COUNT");
            int scannedFiles = intent.getExtras().getInt("SCAN ALL PROGRESS");

            callback.onScanProgress(scannedFiles, totalFiles);
        } else {
            // if scan all finished, update selected songs
            sendSelectionUpdate();

            callback.onScanFinished();
        }
    }

    /**
     * Sends selection update
     */
    private static void sendSelectionUpdate() {
        Context context = NrgApplication.getAppContext();
        Intent intent = new Intent("UPDATE SELECTED SONGS");
        context.sendBroadcast(intent);
    }


    public interface ScanCallback {
        void onScanProgress(int current, int total);
        void onScanFinished();
    }

}
