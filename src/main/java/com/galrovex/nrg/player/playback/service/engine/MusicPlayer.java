/*
 * Contract for a playback engine: open a song with a preload time, then play, pause, seek, stop
 * and release it. It also reports duration, position, level, session id and type, and accepts
 * completion and error listeners.
 */
package com.galrovex.nrg.player.playback.service.engine;

import com.galrovex.nrg.player.library.songs.SongInfo;

public interface MusicPlayer {

    void applyPreferences();

    void seekTo(int milliseconds);

    void open(SongInfo song, int preloadTime) throws Exception;

	boolean play() throws Exception;

	void pause();

	void stop();

	void release();

	int getDuration();

	int getPosition();

	int getLevel();

    int getSessionId();

	boolean isPlaying();

	boolean supportsEffects();

	void setCompletionListener(CompletionListener listener);

	void setErrorListener(ErrorListener listener);

	int getType();

	interface CompletionListener {
		void onCompletion();
	}

	interface ErrorListener {
		boolean onError();
	}
}
