/*
 * Builds the playback screen's options menu from skin resources and forwards each item click to a
 * settable MenuActionListener. Six item ids are passed to OptionsMenu in the same order as the
 * title and icon arrays. Each click handler calls the listener if one is set, hides the menu and
 * logs the action; the save, clear and search handlers also call playQuietly or play. expandMenu
 * and minimizeMenu relabel the expand item, and the rest show, hide or dismiss the menu.
 */
package com.galrovex.nrg.player.playback.ui.main.view.controls

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import com.galrovex.nrg.player.R
import com.galrovex.nrg.player.library.LibraryPlaybackKt.play
import com.galrovex.nrg.player.library.LibraryPlaybackKt.playQuietly
import com.galrovex.nrg.player.playback.analytics.PlaybackAnalytics
import com.galrovex.nrg.player.utils.ui.popup.OptionsMenu
import com.galrovex.nrg.skins.SkinController

class PlaybackMenu(
    private val skinController: SkinController,
    activity: Activity
) {

    /**
     * Listed in the same order as the titles and icons given to OptionsMenu below, and passed in
     * that order too.
     */
    private val savePlaylistId = 0
    private val clearPlaylistId = 1
    private val sortId = 2
    private val expandId = 3
    private val settingsId = 4
    private val searchId = 5

    private val menu: OptionsMenu

    /**
     * Null until setArtView is called; clicks before then skip the callback but still hide the
     * menu, log and, for some items, call play or playQuietly.
     */
    private var artView: MenuActionListener? = null

    interface MenuActionListener {
        fun onSavePlaylist()
        fun onClearPlaylist()
        fun onSort()
        fun onExpand()
        fun onSettings()
        fun onSearch()
    }

    init {
        val parentLayoutId = skinController.getIdResource("menu")
        menu = OptionsMenu(activity, skinController, parentLayoutId,
            skinController.getIdResource("ics_menu_button"),
            intArrayOf(R.string.save_playlist, R.string.clear_playlist, R.string.sort, R.string.expand_playlist, R.string.settings, R.string.search),
            intArrayOf(
                skinController.getDrawableResource("menu_ic_save_plst"),
                skinController.getDrawableResource("menu_ic_clear_plst"),
                skinController.getDrawableResource("menu_ic_sort"),
                skinController.getDrawableResource("menu_ic_expand"),
                skinController.getDrawableResource("menu_ic_settings"),
                skinController.getDrawableResource("menu_ic_search")
            ),
            false,
            savePlaylistId, clearPlaylistId, sortId, expandId, settingsId, searchId)

        // Save and clear call playQuietly, search calls play, and sort, expand and settings call
        // neither.
        menu.setItemClickListener(savePlaylistId, View.OnClickListener {
            artView?.onSavePlaylist()
            menu.hideIfShowing()
            playQuietly("playback screen")
            PlaybackAnalytics.logMenuAction("options menu")
        })
        menu.setItemClickListener(clearPlaylistId, View.OnClickListener {
            artView?.onClearPlaylist()
            menu.hideIfShowing()
            playQuietly("playback screen")
            PlaybackAnalytics.logMenuAction("options menu")
        })
        menu.setItemClickListener(sortId, View.OnClickListener {
            artView?.onSort()
            menu.hideIfShowing()
            PlaybackAnalytics.logMenuAction("options menu")
        })
        menu.setItemClickListener(expandId, View.OnClickListener {
            artView?.onExpand()
            menu.hideIfShowing()
            PlaybackAnalytics.logMenuAction("options menu")
        })
        menu.setItemClickListener(settingsId, View.OnClickListener {
            artView?.onSettings()
            menu.hideIfShowing()
            PlaybackAnalytics.logMenuAction("options menu")
        })
        menu.setItemClickListener(searchId, View.OnClickListener {
            artView?.onSearch()
            menu.hideIfShowing()
            play("playback screen")
            PlaybackAnalytics.logMenuAction("options menu")
        })
    }

    fun setArtView(listener: MenuActionListener?) {
        this.artView = listener
    }

    fun dismissMenu() {
        menu.hideIfShowing()
    }

    /**
     * Reads the state before hiding, so the caller learns whether this call closed an open menu.
     */
    fun closeMenuIfOpen(): Boolean {
        val showing = menu.isShowing()
        menu.hideIfShowing()
        return showing
    }

    /**
     * Toggles, so calling it while the menu is open closes it.
     */
    fun showMenu() {
        menu.toggle()
    }

    /**
     * Restores the expand title and icon on the same item that minimizeMenu changes to the
     * minimize title and collapse icon.
     */
    fun expandMenu() {
        menu.setItemTitle(expandId, R.string.expand_playlist)
        menu.setItemIcon(expandId, skinController.getDrawableResource("menu_ic_expand"))
    }

    fun minimizeMenu() {
        menu.setItemTitle(expandId, R.string.minimize_playlist)
        menu.setItemIcon(expandId, skinController.getDrawableResource("menu_ic_collapse"))
    }

    /**
     * Hands every touch event to OptionsMenu so that touches outside it can dismiss it.
     */
    fun handleTouch(event: MotionEvent) {
        menu.dismissOnOutsideTouch(event)
    }
}
