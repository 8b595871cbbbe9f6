/*
 * Runs the save-playlist flow by handing a playlist chooser two callbacks, and ends each accepted
 * choice with a background save that reports through the optional callback. One callback writes
 * the chosen title into a prepared add-or-overwrite dialog. The other saves confirmed titles
 * directly, or on reject asks a second overwrite question. onPlaylistNamed fires only on the
 * overwrite paths, and every save shows a spinner, may show an ad, and calls onPlaylistSaved on a
 * worker thread.
 */
package com.galrovex.nrg.player.playback.ui.main.view.playlist

import android.app.Activity
import android.os.AsyncTask
import com.galrovex.nrg.player.R
import com.galrovex.nrg.player.ads.AdManager
import com.galrovex.nrg.player.library.playlistsave.PlaylistPresentation
import com.galrovex.nrg.player.license.License
import com.galrovex.nrg.player.utils.ui.ProgressDialogs
import com.galrovex.nrg.player.utils.ui.dialog.DialogCallback
import com.galrovex.nrg.player.utils.ui.dialog.MessageDialog
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog

class PlaylistSaver(private val activity: Activity,
                    private val playlistPresentation: PlaylistPresentation) {

    /**
     * Read at call time, with onPlaylistSaved read from the worker thread, so a null value just
     * skips that notification.
     */
    var callback: PlaylistSaveCallback? = null

    fun showSaveDialog() {
        val nameListener = OverwriteDecisionListener()
        val dialogListener = PlaylistNameListener()
        // Not shown here; its confirm answer saves the title directly, while its reject answer
        // reports the name first and then saves.
        val dialog = MessageDialog(activity, R.string.save_playlist, R.string.dlg_msg_overwrite_or_add_playlist).apply {
            yesTextResource = R.string.add
            noTextResource = R.string.overwrite
            listener = dialogListener
        }
        val overwriteListener = OverwriteListener(dialog)
        playlistPresentation.showPlaylistChooser(nameListener, overwriteListener)
    }

    private inner class OverwriteDecisionListener : PlaylistNameListener() {
        /**
         * Defers the outcome to a second dialog: confirming reports and saves the title, and
         * cancelling saves nothing.
         */
        override fun onReject(title: String): Boolean {
            MessageDialog(activity, R.string.save_playlist, R.string.overwrite_question).apply {
                yesTextResource = R.string.overwrite
                noTextResource = R.string.cancel
                listener = object : DialogCallback {
                    override fun onReject(actionValue: String): Boolean {
                        return false
                    }

                    override fun onConfirm(actionValue: String): Boolean {
                        persistPlaylist(title)
                        return true
                    }
                }
                show()
            }
            return false
        }
    }

    private open inner class PlaylistNameListener : DialogCallback {
        /**
         * Final, so every subclass saves a confirmed title without reporting it through
         * onPlaylistNamed.
         */
        final override fun onConfirm(title: String): Boolean {
            saveInBackground(title)
            return true
        }

        override fun onReject(title: String): Boolean {
            persistPlaylist(title)
            return true
        }

        /**
         * The name is reported synchronously before the save is queued, so onPlaylistNamed
         * precedes onPlaylistSaved for the same title.
         */
        protected fun persistPlaylist(title: String) {
            callback?.onPlaylistNamed(title)
            saveInBackground(title)
        }

        private fun saveInBackground(s: String) {
            object : AsyncTask<String, Void, Int>() {

                /**
                 * Assigned in onPreExecute, which AsyncTask always runs before onPostExecute reads
                 * it.
                 */
                private lateinit var progressDialog: SpinnerDialog

                override fun onPreExecute() {
                    progressDialog = ProgressDialogs.createProgressDialog(activity, "...").apply {
                        setMessage(activity.resources.getString(R.string.save_playlist))
                        show()
                    }
                    // Users without the pro unlock also get an ad while the save starts.
                    if (!License.isProUnlocked) {
                        AdManager.showAd(activity, activity, false, false, 5)
                    }
                    super.onPreExecute()
                }

                override fun onPostExecute(integer: Int?) {
                    progressDialog.dismissDialog()
                    super.onPostExecute(integer)
                }

                /**
                 * Runs off the main thread, so onPlaylistSaved implementations must not touch
                 * views; the null result only marks completion.
                 */
                override fun doInBackground(vararg params: String): Int? {
                    callback?.onPlaylistSaved(params[0])
                    return null
                }
            }.execute(s)
        }
    }

    // Puts the chosen playlist title into the overwrite-or-add dialog
    private class OverwriteListener(private val dialog: MessageDialog) : DialogCallback {
        /**
         * Hands the chosen title to the prepared dialog, both as its callback argument and to
         * format its message.
         */
        override fun onConfirm(title: String): Boolean {
            dialog.callbackArg = title
            dialog.formatMessage(title)
            return true
        }

        override fun onReject(actionValue: String): Boolean {
            return false
        }
    }

    interface PlaylistSaveCallback {
        fun onPlaylistSaved(name: String)
        fun onPlaylistNamed(name: String)
    }


}
