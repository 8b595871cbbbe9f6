/*
 * Callers build it, call init to read both settings and follow their changes, set a
 * VolumeButtonLongPressListener, and register the volume receiver while presses should count,
 * unregistering it with the same context; release stops following the settings. The receiver turns
 * each music-stream volume broadcast into down and long-press calls, timed with uptime stamps kept
 * in fields. It also puts the volume back itself and remembers the restored value, so the
 * broadcast caused by its own change is skipped.
 */
package com.galrovex.nrg.player.control.volume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;

/**
 * Turns the volume keys into playback keys while the "volume button action" setting is on. A
 * press shows up as a change of the music stream volume: the first change of a press is a button
 * down, changes that keep coming for more than LONG_PRESS_MS make one long press. The volume is
 * put back afterwards unless the "change volume" setting is on too.
 */
public final class VolumeButtonManager {

    public interface VolumeButtonLongPressListener {
        void onVolumeButtonDown();

        void onVolumeButtonLongPress();
    }

    public interface VolumeButtonListener {
        void onNext();

        void onPrevious();

        boolean isEnabled();
    }

    /**
     * The action and the extras read below are the platform's volume-change broadcast names,
     * passed as raw strings.
     */
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    /**
     * Changes more than 600 ms apart start a new press. Example: changes at 0, 400, 800, 1200 and
     * 1600 ms give one down at 0 and one long press at 1600, the first change more than 1200 ms
     * after the press began.
     */
    private static final long PRESS_GAP_MS = 600L;
    private static final long LONG_PRESS_MS = 1200L;

    private final AudioManager audioManager;
    private SharedPreferences preferences;
    private VolumeButtonLongPressListener listener;
    private boolean buttonAction, changeVolume, longPressSent;
    private long pressStart, lastChange;
    /**
     * -1 means no restore is pending.
     */
    private int restoredVolume = -1;

    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            readPreferences();
        }
    };

    private Context context;

    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing happens while the setting is off, while no listener is set, or for a change
            // to a stream other than music.
            if (!buttonAction || listener == null
                    || intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) != AudioManager.STREAM_MUSIC) {
                return;
            }
            int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
            // When the previous value is missing it defaults to the new one, so no restore is
            // made.
            int prevVolume = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", volume);
            // the change made by putting the volume back is not a press
            if (volume == restoredVolume) {
                restoredVolume = -1;
                return;
            }
            long now = SystemClock.uptimeMillis();
            // lastChange holds the time of the last change seen, so a steady run of changes stays
            // one press and a pause longer than the gap ends it; longPressSent keeps the long
            // press to one per press.
            if (now - lastChange > PRESS_GAP_MS) {
                pressStart = now;
                longPressSent = false;
                listener.onVolumeButtonDown();
            } else if (!longPressSent && now - pressStart > LONG_PRESS_MS) {
                longPressSent = true;
                listener.onVolumeButtonLongPress();
            }
            lastChange = now;
            // Flag 0 sets the volume without showing the volume panel or playing a sound; a key
            // raising 7 to 8 is set back to 7, and the broadcast reporting 7 is then skipped by
            // the check above.
            if (!changeVolume && volume != prevVolume) {
                restoredVolume = prevVolume;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
            }
        }
    };

    public VolumeButtonManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void init(Context context) {
        // Until init runs, buttonAction stays false and the receiver ignores every change.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        readPreferences();
        preferences.registerOnSharedPreferenceChangeListener(prefListener);
    }

    private void readPreferences() {
        // Both settings are off when unset; any preference change rereads both.
        buttonAction = preferences.getBoolean(context.getString(R.string.volume_button_action_pref), false);
        changeVolume = preferences.getBoolean(context.getString(R.string.change_volume_pref), false);
    }

    public void setListener(VolumeButtonLongPressListener listener) {
        this.listener = listener;
    }

    public void register(Context context) {
        context.registerReceiver(volumeReceiver, new IntentFilter(VOLUME_CHANGED_ACTION));
    }

    public void unregister(Context context) {
        context.unregisterReceiver(volumeReceiver);
    }

    /**
     * The volume receiver is not touched here; it has to be unregistered separately.
     */
    public void release(Context context) {
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(prefListener);
        }
    }
}
