/*
 * Declares what the presenter calls back on the playback screen, from skin and licence states to
 * queue, sort order and tab display. Because it extends EqualizerView, an implementation must also
 * provide every method of that interface.
 */
package com.galrovex.nrg.player.playback.ui.main.loader.contract

import android.os.Bundle
import com.galrovex.nrg.player.feature.promotion.skin.view.EqualizerView

/**
 * What PlaybackPresenterImpl asks of the playback screen (PlaybackActivity).
 */
interface PlaybackView : EqualizerView {
	fun disableControls()
	fun clearSelection()
	fun unbindService()
	fun releaseResources()
	/**
	 * This matches Activity.finish() in name and signature, so an Activity that implements this
	 * interface satisfies it with its inherited method.
	 */
	fun finish()
	fun reloadSkin()
	fun showSkinUpdateDialog(skinName: String, mobileUrl: String, webUrl: String)
	fun showNoSongs()
	/**
	 * The bundle is nullable, as in PlaybackPresenter.initialize, so an implementation must cope
	 * with there being no saved state.
	 */
	fun restoreState(bundle: Bundle?)
	fun initViews()
	fun showMusicDirsPrompt()
	fun showRateDialog()
	fun setupTabs()
	fun setupActions()
	fun showSortOrder(sortOrder: String)
	fun showQueuePanel()
	fun clearQueuePanel()
	fun hideQueuePanel()
	fun showInvalidLicense()
	fun showValidLicense()
	fun updateSortOrder(sortOrder: String, direction: Boolean)
	fun showTab(tab: Int, scrollToCurrent: Boolean)
	fun showNotPlaying()
	fun showStoreLink(mobileUrl: String, webUrl: String)
	fun showPlaybackError()
	fun showExternalFile()
	fun setQueueLoading(loading: Boolean)
	fun onReady()
	fun setEqualizerEnabled(enabled: Boolean)
	fun refreshToolbar()
	fun showSkinUnsupported()
	fun showSkinUpdateRequired()
	fun startPlayback()
	fun showSongCount(count: Int)
	fun showSelectedFiles(paths: Array<String>)
	fun showBrowse(sortOrder: String, removeOld: Boolean)
	fun showBrowseDone(sortOrder: String, keepSame: Boolean)
	fun showPlaylistAt(position: Int, sortOrder: String, autoplay: Boolean)
	/**
	 * query is nullable, unlike the other strings in this interface, so an implementation must
	 * handle a voice search that carries no text.
	 */
	fun showVoiceResults(query: String?, sortOrder: String)
	fun showQueueWithSelection(selection: List<String>, sortOrder: String, index: Int)
	fun showSkinUnavailable()
	fun showSkinChecking()
	fun refreshSkin()
	fun refreshContent()
}
