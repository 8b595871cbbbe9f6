/*
 * Runs the service's startup sequence on a worker. It gets or creates the stored queue id and
 * stops the service if that fails. It then restores position, repeat, shuffle order and history
 * from preferences, and registers the phone, headset, command, media-button and storage listeners.
 * It announces metadata and sets queueReady. If destroyPending was set while this ran,
 * releaseResources runs at the end, so the flag is honoured only once setup is complete.
 */
package com.galrovex.nrg.player.service;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.db.MediaDbUtils;
import com.galrovex.nrg.player.plug.RegistrationService;
import com.galrovex.nrg.player.queue.PlaylistStore;
import com.galrovex.nrg.player.utils.Logger;

import java.util.LinkedList;

class PlaybackService$16
        implements Runnable {
    final PlaybackService service;

    PlaybackService$16(PlaybackService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The preference is stored as a string and defaults to "1". Only the value 2 starts
        // RegistrationService.
        if (Integer.valueOf(service.preferences.getString(service.getResources().getString(R.string.headset_plugin_pref), String.valueOf(1))).intValue() == 2) {
            Intent registrationIntent = new Intent();
            registrationIntent.setClassName(service.getPackageName(), RegistrationService.class.getName());
            service.startService(registrationIntent);
        }
        String queueIdKey = service.resources.getString(R.string.queue_id);
        try {
            // A negative id from getQueueId means no queue exists yet, so one is created. Any
            // exception from either call shows the insert_sd_card text through access$7800 and
            // stops the service under its startId.
            service.playlistId = PlaylistStore.getQueueId(service);
            if (service.playlistId < 0) {
                service.playlistId = PlaylistStore.createQueueId(service);
            }
        } catch (Exception e) {
            Logger.logError("PlaybackService", "Fail get mQueueId", e);
            PlaybackService.access$7800(service, service.resources.getString(R.string.insert_sd_card));
            service.stopSelf(service.startId);
            return;
        }
        // createQueueId can still return -1, which takes the same stop path as an exception.
        if (service.playlistId == -1) {
            PlaybackService.access$7800(service, service.resources.getString(R.string.insert_sd_card));
            service.stopSelf(service.startId);
            return;
        }
        // Other code inserts queue rows through queueUri, so it must be set before any queue work
        // runs.
        service.queueUri = MediaDbUtils.playlistUri(service.playlistId);
        // A matching stored id means the previous run's queue table is reused, and access$4300 is
        // called with sortOrder. A different id is saved instead; commit writes it synchronously.
        if (service.preferences.getInt(queueIdKey, -1) == service.playlistId) {
            PlaybackService.access$4300(service, service.sortOrder, false, false);
        } else {
            SharedPreferences.Editor editor = service.preferences.edit();
            editor.putInt(queueIdKey, service.playlistId);
            editor.commit();
        }
        service.currentPosition = service.preferences.getInt(service.resources.getString(R.string.last_playlist_pos), 0);
        // A negative saved index is clamped, so -3 becomes 0. The saved song position is not
        // clamped.
        service.currentPosition = service.currentPosition >= 0 ? service.currentPosition : 0;
        service.pendingPosition = service.preferences.getInt(service.resources.getString(R.string.last_song_pos), 0);
        service.restoreSong(service.currentPosition, service.pendingPosition);
        service.repeatMode = service.preferences.getInt(service.resources.getString(R.string.repeat_mode_pref), 0);
        service.shuffleMode = service.preferences.getInt(service.resources.getString(R.string.shuffle_mode_pref), 0);
        // The shuffle order is stored as ';'-joined integers, so "4;1;7" becomes [4, 1, 7]. An
        // empty string leaves restoredOrder untouched.
        String shuffleQueue = service.preferences.getString(service.resources.getString(R.string.shuffle_queue_pref), "");
        if (!"".equals(shuffleQueue)) {
            String[] shuffleItems = shuffleQueue.split(";");
            service.restoredOrder = new LinkedList();
            for (String item : shuffleItems) {
                service.restoredOrder.add(Integer.parseInt(item));
            }
        }
        // History uses the same format and is pushed item by item in stored order. A non-numeric
        // item is logged and skipped, and the rest are still loaded.
        String historyValue = service.preferences.getString(service.getResources().getString(R.string.history_pref), "");
        if (!"".equals(historyValue)) {
            for (String item : historyValue.split(";")) {
                try {
                    service.history.push(Integer.parseInt(item));
                } catch (NumberFormatException e) {
                    Logger.logError("PlaybackService", "Fail add " + item + " to history", e);
                }
            }
        }
        ((TelephonyManager) service.getSystemService("phone")).listen(service.phoneStateListener, 32);
        // Registering a null receiver returns the current sticky HEADSET_PLUG intent without
        // subscribing.
        Intent headsetIntent = service.registerReceiver(null, new IntentFilter("android.intent.action.HEADSET_PLUG"));
        // No sticky headset broadcast is treated as an unplugged headset
        service.pendingReset = true;
        if (headsetIntent != null)
            service.pendingReset = (headsetIntent.getIntExtra("state", 0) == 0);
        service.headsetPlugged = !service.pendingReset;
        // The app's own command actions and the system screen, headset, noisy-audio and volume
        // actions are all delivered to mediaReceiver.
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("com.galrovex.nrg.player.servicecommand");
        commandFilter.addAction("com.galrovex.nrg.player.servicecommand.togglepause");
        commandFilter.addAction("com.galrovex.nrg.player.servicecommand.togglepause_leave_notification");
        commandFilter.addAction("com.galrovex.nrg.player.servicecommand.next");
        commandFilter.addAction("com.galrovex.nrg.player.servicecommand.previous");
        commandFilter.addAction("com.galrovex.nrg.player.servicecommand.repeat");
        commandFilter.addAction("com.galrovex.nrg.player.servicecommand.shuffle");
        commandFilter.addAction("queue_updated");
        commandFilter.addAction("complete");
        commandFilter.addAction("force update queue");
        commandFilter.addAction("song_removed");
        commandFilter.addAction("com.galrovex.nrg.player.servicecommand.stop");
        commandFilter.addAction("android.intent.action.SCREEN_ON");
        commandFilter.addAction("android.intent.action.HEADSET_PLUG");
        commandFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
        commandFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        commandFilter.addAction("complete app");
        commandFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
        commandFilter.addAction("scan queue finished");
        commandFilter.addAction("pause to resume");
        commandFilter.addAction("resume if pause");
        service.registerReceiver(service.mediaReceiver, commandFilter);
        IntentFilter mediaButtonFilter = new IntentFilter();
        mediaButtonFilter.addAction("android.intent.action.MEDIA_BUTTON");
        // Priority 1000 puts mediaButtonReceiver ahead of lower-priority receivers of the ordered
        // MEDIA_BUTTON broadcast.
        mediaButtonFilter.setPriority(1000);
        service.registerReceiver(service.mediaButtonReceiver, mediaButtonFilter);
        service.registerStorageReceiver();
        // The same pair of calls is made when storage is mounted, so listeners get current
        // metadata once setup is done.
        PlaybackService.access$7000(service, "meta");
        PlaybackService.access$7300(service, "com.android.music.metachanged");
        service.queueReady = true;
        if (service.destroyPending)
            service.releaseResources();
    }
}
