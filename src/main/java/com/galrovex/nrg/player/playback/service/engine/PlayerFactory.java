/*
 * Chooses a MusicPlayer for a format code and reuses one AndroidPlayer and one BassPlayerBase for
 * each factory instance. getPlayer first builds a NativeBridge for the service and checks isValid;
 * if that fails, every type gets the shared NullMusicPlayer. Otherwise the format code and the
 * effects flag pick the engine. A static AudioManager is also kept here, set and read through the
 * two static accessors.
 */
package com.galrovex.nrg.player.playback.service.engine;

import android.content.Context;
import android.media.AudioManager;

import com.galrovex.nrg.player.playback.service.bass.BassPlayerBase;
import com.galrovex.nrg.player.playback.service.bass.BassSongPlayer;
import com.galrovex.nrg.player.playback.service.mediaplayer.AndroidPlayer;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;
import com.galrovex.nrg.player.utils.NativeBridge;

public final class PlayerFactory {

    private final NullMusicPlayer nullPlayer = new NullMusicPlayer();
    private AndroidPlayer androidPlayer;
    private BassPlayerBase bassPlayer;

    /**
     * Static, so it is shared by all factories; it stays null until setAudioManager is called.
     */
    private static AudioManager audioManager;

    public PlayerFactory() {}

    public MusicPlayer getPlayer(PlaybackService service, int type, boolean effectsEnabled) {

        final boolean bootstrapped = new NativeBridge(service).isValid();

        final MusicPlayer musicPlayer;

        // WMA (17) always goes to AndroidPlayer, and M4A (7) and -1 always go to Bass. MP3 and
        // every other code use Bass only with effects on: OGG (2) with effects off returns the
        // AndroidPlayer.
        switch (type) {
            case 1: // MP3
                if (!bootstrapped) {
                	musicPlayer = nullPlayer;
                } else {
                	musicPlayer = effectsEnabled
	                    ? getBassPlayer(service, type)
	                    : getAndroidPlayer(service, type);
                }
                break;
            case 17: // WMA
            	musicPlayer = bootstrapped
                    ? getAndroidPlayer(service, type)
                    : nullPlayer;
                break;
            case -1:
            case 7: // M4A
            	musicPlayer = bootstrapped 
            		? getBassPlayer(service, type)
            		: nullPlayer;
                break;
            default:
                if (!bootstrapped){
                	musicPlayer = nullPlayer;
                } else {
                	musicPlayer = effectsEnabled
	                     ? getBassPlayer(service, type)
	                     : getAndroidPlayer(service, type);
                }
        }
        return musicPlayer;
    }

    /**
     * The first call constructs the player; later calls rebuild it in place through
     * createPlayer(type), so every caller shares the same instance.
     */
    private AndroidPlayer getAndroidPlayer(PlaybackService service, int type) {
        if (androidPlayer == null) {
            androidPlayer = new AndroidPlayer(service, type);
        } else {
            androidPlayer.createPlayer(type);
        }

        return androidPlayer;
    }

    /**
     * The Bass player is created once, with the first context passed in; each call then passes the
     * format code to setSessionId.
     */
    private BassPlayerBase getBassPlayer(Context context, int type) {
        if(bassPlayer == null) {
            bassPlayer = new BassSongPlayer(context);
        }
        bassPlayer.setSessionId(type);
        return bassPlayer;
    }

    public static void setAudioManager(AudioManager audioManager) {
        PlayerFactory.audioManager = audioManager;
    }
    public static AudioManager getAudioManager() {
        return audioManager;
    }

}
