/*
 * Turns media button broadcasts into command strings for PlaybackService. Next, previous, play,
 * pause and stop map straight to a command on the key's first down. The play/pause and headset
 * hook keys go through a small state machine kept in static fields and a main-thread handler,
 * which counts clicks or sends the long-press action once per hold. Each path ends in sendCommand,
 * which starts the service with the command as an extra.
 */
package com.galrovex.nrg.player.control.headset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;
import com.galrovex.nrg.player.utils.AndroidUtils;

/**
 * Receives the headset and media buttons and sends the playback service its command. On the
 * headset (play/pause) button, clicks within CLICK_GAP_MS of each other make a double or triple
 * press, and a held button a long press; the settings of the headset screen name the command each
 * one sends (a service command, or "none").
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    /**
     * Each click restarts this timer, so a count closes only after 400 ms pass with no further
     * click; clicks at 0 and 300 ms fire the double-press action at 700 ms.
     */
    private static final long CLICK_GAP_MS = 400L;

    /**
     * These are static so the count, the hold flag and the pending timer carry over from one
     * broadcast to the next, whichever receiver object gets it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static int clickCount;
    private static boolean longPressed;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || !AndroidUtils.isHeadsetPrefEnabled(context)) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }
        // Aborting keeps lower-priority receivers of an ordered broadcast from handling the same
        // key; the check limits the call to ordered broadcasts, the only kind that can be aborted.
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
        int keyCode = event.getKeyCode();
        // These two keys reach onPlayPauseButton with their downs, repeats and ups, because the
        // hold and click logic needs all of them.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            onPlayPauseButton(context.getApplicationContext(), event);
            return;
        }
        // For the other keys only the first down counts, so holding next sends one next and the
        // release sends nothing.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_MEDIA_NEXT:
            sendCommand(context, "next");
            break;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            sendCommand(context, "previous");
            break;
        case KeyEvent.KEYCODE_MEDIA_PLAY:
            sendCommand(context, "play");
            break;
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
            sendCommand(context, "pause");
            break;
        case KeyEvent.KEYCODE_MEDIA_STOP:
            sendCommand(context, "stop");
            break;
        }
    }

    private static void onPlayPauseButton(final Context context, KeyEvent event) {
        // The release ends a hold, so the next hold can send its long-press action again.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            longPressed = false;
            return;
        }
        // On the first repeat of a held key the pending click timer is dropped and the count
        // cleared, so the down that began the hold is not also sent as a click.
        if (event.getRepeatCount() > 0 || event.isLongPress()) {
            if (!longPressed) {
                longPressed = true;
                handler.removeCallbacksAndMessages(null);
                clickCount = 0;
                sendCommand(context, readAction(context, R.string.headset_long_pref, "none"));
            }
            return;
        }
        clickCount++;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The count is read and cleared before sending, so the next click starts a fresh
                // count; one click toggles pause, two use the double-press setting, and three or
                // more the triple-press setting, so four quick clicks act as three.
                int clicks = clickCount;
                clickCount = 0;
                if (clicks == 1) {
                    sendCommand(context, "togglepause");
                } else if (clicks == 2) {
                    sendCommand(context, readAction(context, R.string.headset_double_pref, "next"));
                } else {
                    sendCommand(context, readAction(context, R.string.headset_triple_pref, "previous"));
                }
            }
        }, CLICK_GAP_MS);
    }

    /**
     * prefName is a string resource holding the preference key; the default applies while the user
     * has not chosen an action.
     */
    private static String readAction(Context context, int prefName, String defaultAction) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(prefName), defaultAction);
    }

    private static void sendCommand(Context context, String command) {
        // "none" is the setting value for no action, so no service command is started.
        if ("none".equals(command)) {
            return;
        }
        Intent serviceIntent = new Intent(context, PlaybackService.class);
        serviceIntent.setAction("com.galrovex.nrg.player.servicecommand");
        serviceIntent.putExtra("command", command);
        context.startService(serviceIntent);
    }
}
