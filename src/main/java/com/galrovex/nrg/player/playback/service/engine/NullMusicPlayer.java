/*
 * No-op MusicPlayer: every method does nothing, play returns false, the numeric getters return 0,
 * and isPlaying and supportsEffects return false. Listeners passed in are dropped, so no
 * completion or error callback ever fires. PlayerFactory returns it when the native bridge check
 * fails, so callers still get a player object.
 */
package com.galrovex.nrg.player.playback.service.engine;

import com.galrovex.nrg.player.library.songs.SongInfo;

public final class NullMusicPlayer implements MusicPlayer{

	@Override public void open(SongInfo song, int state) throws Exception { }
	@Override public boolean play() throws Exception { return false; }
	@Override public void pause() { }
	@Override public void stop() { }
	@Override public void release() { }
	@Override public int getDuration() { return 0; }
	@Override public int getPosition() { return 0; }
	@Override public int getLevel() { return 0; }
	@Override public int getSessionId() { return 0; }
	@Override public boolean isPlaying() { return false; }
	@Override public void seekTo(int msec) { }
	@Override public void applyPreferences() { }
	@Override public boolean supportsEffects() { return false; }
	@Override public void setCompletionListener(CompletionListener listener) { }
	@Override public void setErrorListener(ErrorListener listener) { }
	@Override public int getType() { return 0; }

}
