/*
 * Sends Android broadcasts that report a track's play state. It can use two intent formats, and
 * each format is switched on by its own flag, so a single state change can produce zero, one or
 * two broadcasts. Both flags are read once from the default shared preferences when the singleton
 * is built, and the setters can change them afterwards. Each of the four on* methods passes a
 * fixed state word to broadcastState, which builds and sends the intents.
 */
package com.galrovex.nrg.player.playback.service.engine.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.library.track.Track;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Scrobbles played tracks to Last.fm. Official and simple methods
 */
public final class LastFmScrobbler {
	/**
	 * This is volatile so that a thread passing the unlocked null check in getInstance sees a
	 * fully constructed object.
	 */
	private static volatile LastFmScrobbler instance;
	private static Lock lock = new ReentrantLock();

	/**
	 * Uses double-checked locking, so only the first call's context is used to build the instance
	 * and later arguments are ignored.
	 */
	public static LastFmScrobbler getInstance(Context appContext) {
		if (instance == null) {
			lock.lock();
			try {
				if (instance == null) {
					instance = new LastFmScrobbler(appContext);
				}
			} finally {
				lock.unlock();
			}
		}
		return instance;
	}	
	
	private boolean simpleScrobbling;
	private boolean officialScrobbling;
	private String packageName;
	
	private LastFmScrobbler(Context context) {
		packageName = context.getPackageName();
        //preferences
        Resources resources = context.getResources();
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
        // Both flags default to false, so nothing is broadcast until a preference or a setter
        // turns one on.
        simpleScrobbling = sh.getBoolean(resources.getString(R.string.simple_lastfm_pref), false);
        officialScrobbling = sh.getBoolean(resources.getString(R.string.official_lastfm_pref), false);
        
	}

	public final void setOfficialScrobbling(boolean officialScrobbling) {
		this.officialScrobbling = officialScrobbling;
	}

	public final void setSimpleScrobbling(boolean simpleScrobbling) {
		this.simpleScrobbling = simpleScrobbling;
	}
	
	public final void onPlay(Context context, Track track, long elapsedTime) {
		broadcastState(context, "play", track, elapsedTime);
	}
	
	public final void onPause(Context context, Track track, long elapsedTime) {
		broadcastState(context, "pause", track, elapsedTime);
	}
	
	public final void onResume(Context context, Track track, long elapsedTime) {
		broadcastState(context, "resume", track, elapsedTime);
	}
	
	public final void onComplete(Context context, Track track, long elapsedTime) {
		broadcastState(context, "complete", track, elapsedTime);
	}

	/**
	 * A null track sends nothing. The simple format turns the state word into a code (play 0,
	 * resume 1, pause 2, anything else such as complete 3). In both formats the duration is
	 * divided by 1000, so 215000 becomes 215.
	 */
	private void broadcastState(Context context, String state, Track track, long elapsedTime) {
		if (track != null) {
			Intent i;
			if (simpleScrobbling) {
				i = new Intent("com.adam.aslfms.notify.playstatechanged");
				i.putExtra("state", state.equals("play") ? 0 :
									state.equals("pause") ? 2 : 
									state.equals("resume") ? 1 : 
									3);
				i.putExtra("app-name", "NRG Player");
				i.putExtra("app-package", packageName);
				i.putExtra("artist", track.getArtist());
				i.putExtra("album", track.getAlbum());
				i.putExtra("track", track.getTitle());
				i.putExtra("duration", track.getDuration() / 1000);
				context.sendBroadcast(i);
			}
			if (officialScrobbling) {
				// In the official format only play and resume send metadata, and a position is
				// added only on resume. Pause and complete both fall to the completion intent,
				// which carries no extras.
				if (state.equals("play") || state.equals("resume")) {					
					i = new Intent("com.android.music.playstatechanged");
			        i.putExtra("artist", track.getArtist());
			        i.putExtra("album", track.getAlbum());
			        i.putExtra("track", track.getTitle());
			        i.putExtra("duration", track.getDuration() / 1000L);			        
			        if (state.equals("resume"))
			        	i.putExtra("position", elapsedTime / 1000);
				} else {
					i = new Intent("com.android.music.playbackcomplete");
				}
				context.sendBroadcast(i);
			}
		}
	}

}
