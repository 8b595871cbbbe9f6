/*
 * Presents the main playback screen: it sets up the skin, checks the queue and licence, decides
 * which panel the view shows, and forwards user actions to the queue and playlist managers.
 * initialize() runs first; later calls record a pending mode, and dispatchMode() turns that mode
 * into view updates. Playlist switching and the equalizer flag run on a shared thread pool, and
 * results are posted back through a Handler created on the calling thread. All view calls go
 * through the nullable view, so calls made after destroy() touch nothing. The last external uri is
 * kept in the companion object, so every instance shares it.
 */
package com.galrovex.nrg.player.playback.ui.main.loader

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.preference.PreferenceManager
import android.text.TextUtils
import com.galrovex.nrg.player.R
import com.galrovex.nrg.player.analytics.Analytics
import com.galrovex.nrg.player.feature.promotion.RatePrompt
import com.galrovex.nrg.player.feature.promotion.skin.presenter.RoboSkinPromo
import com.galrovex.nrg.player.features.registry.SkinRegistry
import com.galrovex.nrg.player.control.ControlLogger
import com.galrovex.nrg.player.equalizer.settings.EqualizerSettings
import com.galrovex.nrg.player.library.LibraryPlaybackKt as LibraryAnalytics
import com.galrovex.nrg.player.library.browser.file.FileBrowserManager
import com.galrovex.nrg.player.library.playlist.PlaylistManager
import com.galrovex.nrg.player.library.scanner.MediaFileScanner
import com.galrovex.nrg.player.license.License
import com.galrovex.nrg.player.playback.analytics.PlaybackAnalytics
import com.galrovex.nrg.player.playback.service.engine.queue.QueueManager
import com.galrovex.nrg.player.playback.ui.main.loader.contract.PlaybackPresenter
import com.galrovex.nrg.player.playback.ui.main.loader.contract.PlaybackView
import com.galrovex.nrg.player.playback.ui.main.view.PlaybackActivity
import com.galrovex.nrg.player.utils.AndroidUtils
import com.galrovex.nrg.player.utils.Logger
import com.galrovex.nrg.player.utils.url.UrlProvider as DistributionUtils
import com.galrovex.nrg.player.utils.ui.UiUtils
import com.galrovex.nrg.skins.SkinController
import com.galrovex.nrg.skins.network.ConnectionChecker
import com.galrovex.nrg.skins.utils.Callback
import com.galrovex.nrg.skins.utils.SkinLogger
import java.io.File
import java.util.Random
import java.util.concurrent.Executors

class PlaybackPresenterImpl(
	private val context: Context,
	private val playlistManager: PlaylistManager,
	private val queueManager: QueueManager,
	private val skinController: SkinController,
	private val isEqualizerEnabledUseCase: EqualizerSettings
) : PlaybackPresenter {

	private val tag = "PlaybackPresenterImpl"

	private var view: PlaybackView? = null
		private set
	/**
	 * Shared by playlist switching and the equalizer lookup; release() shuts it down.
	 */
	private val executor = Executors.newFixedThreadPool(8)

	/**
	 * The values pendingMode can take; dispatchMode() picks its branch by comparing against them.
	 */
	private val modePlaylists = 1
	private val modeSort = 2
	private val modeVoice = 3
	private val modeQueue = 4
	private var modeNone = 0

	/**
	 * Set by the user actions, then reset to modeSort by every dispatchMode() call, so a dispatch
	 * with no new action reopens the browse view.
	 */
	private var pendingMode = 0
	private var playing = false
	private var randomChecked = false
	private var stopped = false
	private var ready = false
	/**
	 * Set when an external file was opened; setSortOrder() clears it again.
	 */
	private var externalPending = false
	private var queueEnabled = true
	/**
	 * -1 means no playlist is selected; initialize() sets this when the queue is empty.
	 */
	private var selectedPosition = 0
	private var selectedIndex = 0
	private var queueEmpty = false
	private var pendingQuery: String? = null
	private var skinCallback: SkinChangeCallback? = null

	private val sessionMonitor = RoboSkinPromo(context)

	override fun attachView(target: Any) {
		// The cast throws ClassCastException for anything that is not a PlaybackView;
		// attachViewSafe behaves the same.
		setView(target as PlaybackView)
	}

	override fun attachViewSafe(target: Any) {
		setView(target as PlaybackView)
	}

	override fun destroy() {
		// Controls are touched only when a queue existed, because initialize() finishes early
		// without setting them up when it is empty.
		if (!queueEmpty) {
			view?.disableControls()
			view?.clearSelection()
		}
		view?.unbindService()
		view?.releaseResources()
		Analytics.pause()
		// Also clears the promo monitor's listener, so it stops calling into a dead view.
		setView(null)
	}

	// destroy runs at every stop, so the pool and the skin subscription are released only when the
	// activity is destroyed.
	fun release() {
		executor.shutdown()
		SkinRegistry.unsubscribe(skinCallback)
	}

	override fun initialize(bundle: Bundle?) {
		pendingQuery = null

		val skinPackage = SkinController.getUiPackage(context.applicationContext)
		var resolvedSkin = skinPackage

		if (bundle != null) {
			val restoredSkin = bundle.getString("skin")
			// An empty saved value stands for the app's own package. For example, a restored ""
			// compared with a current skin package of another app triggers the reload below.
			resolvedSkin = if (TextUtils.isEmpty(restoredSkin)) context.packageName else restoredSkin

			// The activity was restored with another skin than the current one
			if (resolvedSkin != skinPackage) {
				view?.finish()
				view?.reloadSkin()
				// Nothing else is initialised here; the reloaded activity runs initialize() again
				// with the right skin.
				return
			}
		}

		skinController.initWithUiPackage(context.applicationContext, resolvedSkin)
		skinController.setSkinChangeListener(SkinUpdateListener(this))

		val skinVersion = skinController.compareUiLevel()
		val skinValid = SkinController.isVersionCompatible(skinController.getSkinContext(), "com.galrovex.nrg.player")

		// The dialog shows when the skin is incompatible with the player, or when compareUiLevel()
		// returns a positive value. For an incompatible skin it names the app and links to the
		// player; otherwise it names the skin and links to all skins.
		if (!skinValid || skinVersion > 0) {
			var skinName: String
			var mobileUrl: String
			var webUrl: String

			try {
				if (!skinValid) {
					skinName = context.resources.getString(R.string.app_name)
					mobileUrl = DistributionUtils.getPlayerMobileUrl(context)
					webUrl = DistributionUtils.getPlayerWebUrl(context)
				} else {
					skinName = skinController.getString("skin_name")
					mobileUrl = DistributionUtils.getAllSkinsMobileUrl(context)
					webUrl = DistributionUtils.getAllSkinsWebUrl(context)
				}
				view?.showSkinUpdateDialog(skinName, mobileUrl, webUrl)
			} catch (e: NullPointerException) {
				SkinLogger.errorWithThrowable(tag, "Fail to show update skin dialog", e)
			} finally {
				// Runs even if building the dialog threw, so after any mismatch the default
				// package replaces the stored skin.
				SkinController.setUiPackage(context, context.packageName)
				skinController.initWithUiPackage(context.applicationContext, context.packageName)
			}
		}

		skinController.startSensors()
		skinController.initImageCache(context)

		if (!queueManager.hasQueue()) {
			queueEmpty = true
			// Leaves playlists as the pending mode, with no selected position, for whoever
			// dispatches next.
			pendingMode = modePlaylists
			selectedPosition = -1
			view?.showNoSongs()
			view?.finish()
			return
		}

		view?.restoreState(bundle)
		playing = false

		if (bundle == null) {
			// Only a fresh start allows the one-time tab switch in onPlaybackChanged() again; a
			// restore keeps it spent.
			randomChecked = false
		}

		License.reset()

		if (!License.checkLicense(context)) {
			// ready is set only when checkLicense returns false; checkPlaying() and
			// onPlaybackChanged() both need it.
			ready = true
		}

		view?.initViews()

		// Bound to this thread's looper, so skin-update callbacks reach the view on the thread
		// that ran initialize().
		val handler = Handler()
		skinCallback = SkinChangeCallback(this, handler)
		SkinRegistry.subscribe(context, skinCallback)

		val musicDirsKey = context.resources.getString(R.string.music_dirs_list)

		// Only one prompt per start: the music-folder prompt first, then the rate dialog, then the
		// promo monitor.
		if (!PreferenceManager.getDefaultSharedPreferences(context).contains(musicDirsKey)) {
			view?.showMusicDirsPrompt()
		} else if (RatePrompt.shouldAskRate(context, PreferenceManager.getDefaultSharedPreferences(context))) {
			view?.showRateDialog()
		} else {
			sessionMonitor.showIfNeeded()
		}

		view?.setupTabs()
		view?.setupActions()

		checkSkinPermission()
	}

	override fun setSortOrder(sortOrder: String, reload: Boolean) {
		// A Handler made here posts the view work back to the caller's thread.
		dispatchMode(sortOrder, reload, Handler())
		pendingQuery = null
		externalPending = false
	}

	override fun playPrevious() {
		ControlLogger.log("prev playlist")
		playPrevPlaylist()
	}

	override fun playNext() {
		ControlLogger.log("next playlist")
		playNextPlaylist()
	}

	override fun ensureSkinLoaded() {
		if (skinController.getSkinResources() == null) {
			skinController.init(context)
		}
	}

	override fun refreshSortOrder() {
		subscribeEqualizer()
		// The equalizer lookup above runs asynchronously, so its result may reach the view after
		// the sort order does.
		view?.let { currentView ->
			val sortOrder = queueManager.getSortOrder()
			currentView.showSortOrder(sortOrder)
		}
	}

	override fun enableQueue() {
		queueEnabled = true
		view?.showQueuePanel()
	}

	override fun disableQueue() {
		queueEnabled = false
		// Resets the song counter that dispatchMode() adds selected files to.
		queueManager.setSongCount(0)
		view?.clearQueuePanel()
		view?.hideQueuePanel()
	}

	override fun createPlaylist(context: Context, title: String) {
		// Only asks PlaylistManager for the uri of the title; the result is discarded.
		PlaylistManager.getPlaylistUri(context, title)
	}

	override fun savePlaylist(context: Context, title: String) {
		queueManager.saveAsPlaylist(context, title)
	}

	override fun showSongCountPlaceholder() {
		if (!License.isProUnlocked()) {
			view?.showInvalidLicense()
		} else {
			view?.showValidLicense()
		}
	}

	override fun onPlaybackChanged(flag: Boolean) {
		view?.let { currentView ->
			val sortOrder = queueManager.getSortOrder()
			var direction = false
			// direction is true for any order other than the default track-number-then-title
			// order.
			if ("order_number ASC,song_title COLLATE NOCASE ASC" != queueManager.getSortOrder()) {
				direction = true
			}
			currentView.updateSortOrder(sortOrder, direction)
		}

		// Runs at most once per fresh start: randomChecked stays true until initialize() sees a
		// null bundle.
		if (ready && !randomChecked && !flag) {
			randomChecked = true
			// nextInt(1) always returns 0, so the left side is always 1 and only shouldShow()
			// decides.
			if (Random().nextInt(1 - 1 + 1) + 1 == 1 && !sessionMonitor.shouldShow()) {
				view?.showTab(1, false)
			}
		}
	}

	override fun onPause() {
		sessionMonitor.accept()
	}

	override fun onResume() {
		sessionMonitor.dismiss()
	}

	override fun onEqualizerToggled(shown: Boolean) {
		sessionMonitor.markShown(shown)
	}

	override fun checkPlaying(flag: Boolean) {
		// The tab switch happens once: playing stays true until initialize() clears it. A pending
		// stop is consumed here, so the next call can switch tabs.
		if (playing || !ready || flag || stopped) {
			stopped = false
			view?.showNotPlaying()
		} else {
			try {
				playing = true
				// Inside the try, so a failure from the view falls back to the not-playing state.
				view?.showTab(4, true)
			} catch (e: Exception) {
				Logger.errorWithThrowable(tag, "Fail check if a song playing", e)
				view?.showNotPlaying()
			}
		}
	}

	override fun onSkinChanged() {
		// Blocks the next checkPlaying() tab switch before the activity finishes.
		stopped = true
		val mobileUrl = DistributionUtils.getSkinMobileUrl(context, skinController.getUiPackageName())
		val webUrl = DistributionUtils.getSkinWebUrl(context, skinController.getUiPackageName())
		view?.showStoreLink(mobileUrl, webUrl)
		view?.finish()
	}

	override fun checkSkinState() {
		checkSkinPermission()
	}

	override fun resetSkin() {
		UiUtils.applyCurrentSkin(skinController, context)
		view?.reloadSkin()
	}

	override fun onPlaybackError() {
		stopped = true
		view?.showPlaybackError()
	}

	override fun markReady() {
		ready = true
	}

	override fun onVoiceSearch(request: String) {
		pendingQuery = request
		pendingMode = modeVoice
	}

	override fun handleIntent(intent: Intent) {
		val files = ArrayList<String>()
		// The file path comes from the intent; the canonical path is what gets scanned and queued.
		val rawFile = File(AndroidUtils.getFilePathFromIntent(intent))
		val path = FileBrowserManager.canonicalPath(rawFile)
		val uri = intent.data

		if (!TextUtils.isEmpty(path)) {
			MediaFileScanner(context.applicationContext).scanFile(path, true, false)
			// A scanned path clears the stored uri, so the repeat check below skips a uri only
			// when the path came back empty.
			lastExternalUri = null
		}

		// The same external uri is opened only once
		if (uri != null && uri.toString().length > 0) {
			if (uri != lastExternalUri) {
				lastExternalUri = uri
				files.add(path)
				pendingMode = modeQueue
				externalPending = true
				// Sets modeQueue for the next dispatch, which clears the queue and shows these
				// files.
				view?.showExternalFile()
				LibraryAnalytics.playTracked("External file manager")
			}
		} else {
			lastExternalUri = null
		}

		// Called on every intent, so earlier selections are replaced even when nothing was added.
		PlaybackActivity.setSelectedFiles(files)
	}

	/**
	 * Synchronized with dispatchMode() and the pool tasks, which read and reset the same fields.
	 */
	@Synchronized
	override fun setSelectedIndex(index: Int) {
		selectedIndex = index
		pendingMode = modeQueue
	}

	@Synchronized
	override fun resetMode() {
		pendingMode = modeNone
	}

	override fun onQueuePlayNext() {
		// Logs the queue-menu action, then uses the same pool-based switch as playNext().
		PlaybackAnalytics.logMenuAction("queue context menu")
		playNextPlaylist()
	}

	override fun onQueuePrev() {
		PlaybackAnalytics.logMenuAction("queue context menu")
		playPrevPlaylist()
	}

	override fun onQueueRefresh() {
		view?.setQueueLoading(true)
		val sortOrder = queueManager.getSortOrder()
		// Reuses the stored sort order with reload set, so the view redraws the current pending
		// mode.
		dispatchMode(sortOrder, true, Handler())
		view?.onReady()
	}

	override fun onQueueHide() {
		view?.setQueueLoading(false)
	}

	override fun setSortOrderByTitle(newSortOrderTitle: String) {
		val value: String
		val sortKey: String

		// Maps the localised menu title to an SQL ORDER BY clause and an analytics key. Any
		// unknown title falls back to track number then title, keyed "default".
		if (context.resources.getString(R.string.artist_sort) == newSortOrderTitle) {
			value = "artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC,song_title COLLATE NOCASE ASC"
			sortKey = "artist"
		} else if (context.resources.getString(R.string.title_sort) == newSortOrderTitle) {
			value = "song_title COLLATE NOCASE ASC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC"
			sortKey = "title"
		} else if (context.resources.getString(R.string.date_sort) == newSortOrderTitle) {
			value = "date_added DESC,artist_title COLLATE NOCASE ASC,album_title COLLATE NOCASE ASC,order_number ASC,song_title COLLATE NOCASE ASC"
			sortKey = "date"
		} else if (context.resources.getString(R.string.rating_sort) == newSortOrderTitle) {
			value = "rating DESC,order_number ASC,song_title COLLATE NOCASE ASC"
			sortKey = "rating"
		} else {
			value = "order_number ASC,song_title COLLATE NOCASE ASC"
			sortKey = "default"
		}

		// Saved before the view is told, and modeSort makes the next dispatch reopen the browse
		// view.
		queueManager.setSortOrder(context, value)
		view?.showSortOrder(value)
		pendingMode = modeSort
		PlaybackAnalytics.logEvent(sortKey)
		view?.updateSortOrder(value, "order_number ASC,song_title COLLATE NOCASE ASC" != value)
	}

	override fun subscribeEqualizer() {
		// The flag is read on a worker thread and shown on the thread that asked for it.
		val handler = Handler()
		executor.execute {
			// blockingGet waits on the pool thread; the result is posted through a Handler bound
			// to the caller's thread, and the view is read again there because it may have
			// detached.
			val isEnabled = isEqualizerEnabledUseCase.enabled.blockingGet()
			handler.post { getView()?.setEqualizerEnabled(isEnabled) }
		}
	}

	/**
	 * Returns true only when storage is available, the queue was disabled and loadQueue fails;
	 * every other path refreshes the toolbar and returns false.
	 */
	override fun handleStorageState(): Boolean {
		if (AndroidUtils.isExternalStorageAvailable()) {
			if (!queueEnabled) {
				// Set before loading, so a failed load does not retry on the next call.
				queueEnabled = true

				if (!queueManager.loadQueue(context)) {
					view?.showNoSongs()
					return true
				}

				view?.setQueueLoading(true)
			}

			view?.onReady()
		} else {
			view?.setQueueLoading(false)
			view?.showNoSongs()
		}

		view?.refreshToolbar()
		return false
	}

	override fun updateSkinState() {
		// A skin with no licence record is unsupported; one with a record that is not valid needs
		// an update; a valid one changes nothing.
		if (!SkinController.hasLicenseRecord(context, skinController.getUiPackageName())) {
			view?.showSkinUnsupported()
		} else if (!SkinController.isLicenseValid(context, skinController.getUiPackageName())) {
			view?.showSkinUpdateRequired()
		}
	}

	@Throws(RemoteException::class)
	override fun onServiceStarted(notFreshLaunch: Boolean) {
		// Auto-play happens only when notFreshLaunch is false and the play-on-start preference is on;
		// it defaults to false.
		if (!notFreshLaunch) {
			if (PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean(context.resources.getString(R.string.play_on_start_pref), false)
			) {
				view?.startPlayback()
			}
		}
	}

	/**
	 * Runs on the pool while holding the presenter's lock, the same lock that dispatchMode() and
	 * the synchronized setters use.
	 */
	private fun playNextPlaylist() {
		val handler = Handler()

		executor.execute {
			synchronized(this) {
				PlaybackActivity.setSelectedFiles(PlaylistManager.getNextSongs(context))

				// A null song list leaves the mode and the playlist name untouched.
				if (PlaybackActivity.getSelectedFiles() != null) {
					pendingMode = modeQueue
					selectedIndex = 0
					PlaylistManager.setPlaylistName(context, PlaylistManager.getNextPlaylist(context))
					val sortOrder = queueManager.getSortOrder()
					// The Handler comes from the calling thread, so view updates land there and
					// not on the pool thread.
					dispatchMode(sortOrder, true, handler)
				}
			}
		}

		ControlLogger.log("next playlist")
	}

	private fun playPrevPlaylist() {
		val handler = Handler()

		executor.execute {
			synchronized(this) {
				// Mirrors playNextPlaylist() with the previous playlist, and does not log.
				PlaybackActivity.setSelectedFiles(PlaylistManager.getPreviousSongs(context))

				if (PlaybackActivity.getSelectedFiles() != null) {
					pendingMode = modeQueue
					selectedIndex = 0
					PlaylistManager.setPlaylistName(context, PlaylistManager.getPreviousPlaylist(context))
					val sortOrder = queueManager.getSortOrder()
					dispatchMode(sortOrder, true, handler)
				}
			}
		}
	}

	private fun checkSkinPermission() {
		// Free skins skip all checks.
		if (SkinController.isPaidSkin(context, skinController.getUiPackageName())) {
			val hasLicense = SkinController.isLicenseValid(context, skinController.getUiPackageName())
			val needsCheck = SkinController.needsLicenseCheck(context, skinController.getUiPackageName())

			// A check is needed when the licence is not valid or a recheck is due. Offline, only a
			// missing licence is reported. Online, the view shows a checking state and the check
			// starts.
			if (!hasLicense || needsCheck) {
				if (!ConnectionChecker.isOnline(context)) {
					if (!hasLicense) {
						view?.showSkinUnavailable()
					}
				} else {
					view?.showSkinChecking()
					SkinController.runLicenseCheck(context, skinController.getUiPackageName())
				}
			}
		}
	}

	// Updates the view for the pending mode, then falls back to the sort mode
	@Synchronized
	private fun dispatchMode(order: String, reload: Boolean, handler: Handler) {
		// Only the modeNone branch calls the view directly, without posting it, so it must run on
		// the view's thread.
		if (pendingMode == modeNone) {
			if (PlaybackActivity.getSelectedFiles() != null) {
				// Adds the selected file count to the stored count. For example, 5 songs plus 3
				// selected files gives 8.
				queueManager.setSongCount(queueManager.getSongCount() + PlaybackActivity.getSelectedFiles().size)
				handler.post {
					view?.showSongCount(queueManager.getSongCount())
				}
				val selectedFiles = PlaybackActivity.getSelectedFiles()
				val paths = selectedFiles.toTypedArray()
				view?.showSelectedFiles(paths)
			}
		} else if (pendingMode == modeSort) {
			handler.post {
				view?.showBrowse(order, reload)
				view?.showBrowseDone(order, reload)
			}
		} else if (pendingMode == modePlaylists) {
			// Refreshes the count for the selected position, which is -1 after an empty queue.
			queueManager.refreshSongCount(context, selectedPosition)
			handler.post {
				view?.showPlaylistAt(selectedPosition, order, reload)
			}
			LibraryAnalytics.playTracked("Playlists browser")
		} else if (pendingMode == modeVoice) {
			// Clears the queue first, so the view rebuilds it from the voice query.
			queueManager.clear(context)
			handler.post {
				view?.let {
					val query = pendingQuery
					val sortOrder = queueManager.getSortOrder()
					it.showVoiceResults(query, sortOrder)
				}
			}
			LibraryAnalytics.playTracked("Voice search")
		} else if (pendingMode == modeQueue && PlaybackActivity.getSelectedFiles() != null) {
			queueManager.clear(context)
			handler.post {
				val selection: List<String> = PlaybackActivity.getSelectedFiles() ?: emptyList()
				view?.let {
					val sortOrder = queueManager.getSortOrder()
					it.showQueueWithSelection(selection, sortOrder, selectedIndex)
				}
				// Resets inside the posted block, after the view has read the index.
				selectedIndex = 0
			}
		}

		pendingMode = modeSort
	}

	fun getView(): PlaybackView? {
		return view
	}

	private fun setView(newView: PlaybackView?) {
		view = newView
		// The promo monitor reports to the same view, or to none after destroy().
		sessionMonitor.setListener(view)
	}

	internal class SkinUpdateListener(private val presenter: PlaybackPresenterImpl) : SkinController.SkinChangeListener {

		override fun onSkinChanged() {
			// Runs on whatever thread SkinController calls it from; it does not post.
			presenter.getView()?.refreshSkin()
		}
	}

	internal class SkinChangeCallback(private val presenter: PlaybackPresenterImpl, private val handler: Handler) : Callback<Any>() {

		override fun onSkinUpdated(skin: Any?) {
			// Posts onto the Handler from initialize(), so refreshContent runs on that thread.
			handler.post(PostedViewRunnable())
		}

		internal inner class PostedViewRunnable : Runnable {

			override fun run() {
				presenter.getView()?.refreshContent()
			}
		}
	}

	companion object {
		// Last uri opened from an external file manager
		private var lastExternalUri: Uri? = null
	}
}
