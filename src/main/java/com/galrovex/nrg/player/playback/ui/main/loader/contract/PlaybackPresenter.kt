/*
 * Declares what the playback screen calls on its presenter. Its receiver forwards licence changes
 * and the "complete app" broadcast to showSongCountPlaceholder, a failed play to onPlaybackError,
 * and a finished skin licence check to updateSkinState. Long clicks on next and previous call
 * playNext and playPrevious.
 */
package com.galrovex.nrg.player.playback.ui.main.loader.contract

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * What the playback screen asks of its presenter (PlaybackPresenterImpl).
 */
interface PlaybackPresenter {
	fun attachView(target: Any)
	fun attachViewSafe(target: Any)
	fun destroy()
	fun initialize(bundle: Bundle?)
	fun setSortOrder(sortOrder: String, reload: Boolean)
	fun playPrevious()
	fun playNext()
	fun ensureSkinLoaded()
	fun refreshSortOrder()
	fun enableQueue()
	fun disableQueue()
	fun createPlaylist(context: Context, title: String)
	fun savePlaylist(context: Context, title: String)
	fun showSongCountPlaceholder()
	fun onPlaybackChanged(flag: Boolean)
	fun onPause()
	fun onResume()
	fun onEqualizerToggled(shown: Boolean)
	fun checkPlaying(flag: Boolean)
	fun onSkinChanged()
	fun checkSkinState()
	fun resetSkin()
	fun onPlaybackError()
	fun markReady()
	fun onVoiceSearch(request: String)
	fun handleIntent(intent: Intent)
	fun setSelectedIndex(index: Int)
	fun resetMode()
	fun onQueuePlayNext()
	fun onQueuePrev()
	fun onQueueRefresh()
	fun onQueueHide()
	fun setSortOrderByTitle(newSortOrderTitle: String)
	fun subscribeEqualizer()
	fun handleStorageState(): Boolean
	fun updateSkinState()
	/**
	 * notFreshLaunch comes from the launching intent's "not fresh launch" extra and is false when
	 * the extra is absent; a throw is only logged by the caller.
	 */
	fun onServiceStarted(notFreshLaunch: Boolean)
}
