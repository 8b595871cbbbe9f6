/*
 * Switches a skin-defined playback screen between a cover-art panel and a tracks-list panel, and
 * keeps the shown cover in step with the current art path. The constructor looks up views by skin
 * id names, wires swipe and long-press gestures on the art image and a click on the optional
 * switch button, and restores the starting panel from the "show_cover" preference. updateArt loads
 * a cover only when the path differs from lastArtPath and falls back to clearArt when loading
 * fails or no path exists. showArt and showTracks persist the choice, set the switch button icon,
 * run either the reveal effect or a 90-degree flip, update showingTracks and notify the
 * ArtPanelListener. When the skin has no art_layout view, every public method does nothing and
 * isArtVisible returns false.
 */
package com.galrovex.nrg.player.playback.ui.main.view.controls

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.preference.PreferenceManager
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.galrovex.nrg.player.control.ControlLogger
import com.galrovex.nrg.player.library.artwork.CoverManager
import com.galrovex.nrg.player.library.artwork.DrawableUtils
import com.galrovex.nrg.player.utils.ui.animation.FlipAnimation
import com.galrovex.nrg.player.utils.ui.animation.FlipAnimationListener
import com.galrovex.nrg.skins.SkinController

class ArtSwitcher(
    private val activity: Activity,
    private val skinController: SkinController,
    private val coverManager: CoverManager,
    private val currentArtUseCase: CurrentArtProvider,
    private val listener: ArtPanelListener
) {
    private val tag = "ArtAdapter"
    private lateinit var artLayout: ViewGroup
    private lateinit var artView: ImageView
    private lateinit var artListBackground: ImageView
    private var switchButton: ImageView? = null
    /**
     * Path of the cover last loaded by updateArt; clearArt resets it to null, so the next non-null
     * path is always reloaded.
     */
    private var lastArtPath: String? = null
    /**
     * Placeholder set by clearArt, kept so that a later clearArt does not convert and recycle it
     * as if it were a cover bitmap.
     */
    private var emptyArt: Drawable? = null
    /**
     * Built on first use by updateArt and then reused for every cover change.
     */
    private val fadeInAnimation: Animation by lazy { createFadeInAnimation() }
    /**
     * Set once in init; when false the lateinit views are never assigned, so each public method
     * checks it before touching them.
     */
    private val hasArtLayout: Boolean
    private lateinit var tracksListLayout: View
    /**
     * Starts as the inverse of the stored "show_cover" flag; showArt sets it to true and
     * showTracks to false, and updateArt, animateFlip and clearArt branch on it.
     */
    private var showingTracks = true

    interface CurrentArtProvider {
        fun getCurrentArtPath(): String?
    }

    interface ArtPanelListener {
        fun onArtShown()
        fun onTracksShown()
        fun onPrevious()
        fun onNext()
        fun onArtLongPress()
    }

    init {
        // Only when the skin defines an art layout does the rest of init look up views and attach
        // listeners.
        hasArtLayout = activity.findViewById<View?>(skinController.getIdResource("art_layout")) != null
        if (hasArtLayout) {
            artLayout = activity.findViewById<View>(skinController.getIdResource("art_layout")) as ViewGroup
            artView = activity.findViewById<View>(skinController.getIdResource("art")) as ImageView
            artListBackground = activity.findViewById<View>(skinController.getIdResource("art_list_background")) as ImageView
            // The !! makes construction throw if the skin has an art layout but no tracks list
            // layout.
            tracksListLayout = activity.findViewById<View>(skinController.getIdResource("tracks_list_layout"))!!

            val gestureDetector = GestureDetector(ArtGestureListener())
            // The listener returns the detector's result, and since onDown returns true the art
            // view consumes the touch stream, so flings and long presses reach ArtGestureListener.
            artView.setOnTouchListener { v, event -> gestureDetector.onTouchEvent(event) }

            switchButton = activity.findViewById<View>(skinController.getIdResource("switch_button")) as ImageView?
            switchButton?.setOnClickListener {
                if (!showingTracks) showArt() else showTracks()
            }
            // Example: a stored show_cover of true gives showingTracks false, which in the branch
            // below shows the art layout and hides the tracks list.
            showingTracks = !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_cover", false)
            // Skins that show list and art together skip the initial panel choice, the switch
            // button icon and the listener call.
            if (!skinController.isShowListAndArt()) {
                if (!showingTracks) {
                    artLayout.visibility = View.VISIBLE
                    tracksListLayout.visibility = View.GONE
                    switchButton?.setImageResource(skinController.getDrawableResource("btn_playlist_current_mask"))
                    listener.onTracksShown()
                } else {
                    switchButton?.setImageResource(skinController.getDrawableResource("btn_coverart_current_mask"))
                    listener.onArtShown()
                }
            }
        }
    }

    fun showArtIfVisible() {
        if (!skinController.isShowListAndArt() && hasArtLayout && artLayout.visibility == View.VISIBLE) {
            showArt()
        }
    }

    /**
     * Same condition as showArtIfVisible; false for skins showing both panels or lacking an art
     * layout.
     */
    fun isArtVisible(): Boolean {
        return !skinController.isShowListAndArt() && hasArtLayout && artLayout.visibility == View.VISIBLE
    }

    fun toggleView() {
        if (!hasArtLayout) return
        // Picks the transition from the art layout's current visibility, not from showingTracks.
        if (artLayout.visibility == View.GONE) showTracks() else showArt()
    }

    fun updateArt() {
        if (!hasArtLayout) return

        val newArt = currentArtUseCase.getCurrentArtPath()

        // A null path clears the art on every call, while a non-null path equal to lastArtPath
        // leaves the views untouched.
        if (newArt != null) {
            if (newArt != lastArtPath) {
                lastArtPath = newArt
                val cover = if (skinController.isPlaybackArtWithShadow()) {
                    CoverManager.setCoverWithBackground(newArt, artView, artLayout, artListBackground)
                } else {
                    CoverManager.setCoverAndGray(newArt, artView, artListBackground)
                }

                // Both CoverManager calls report whether a cover was set; on false, clearArt also
                // resets lastArtPath, so the same path is tried again on the next call.
                if (!cover) {
                    clearArt()
                }

                // Which view fades in depends on showingTracks: the list background when true,
                // otherwise the art image, after the reveal effect paints the layout black.
                if (showingTracks) {
                    artListBackground.startAnimation(fadeInAnimation)
                    artListBackground.visibility = View.VISIBLE
                } else {
                    if (skinController.isRevealArtEffect()) {
                        artLayout.setBackgroundColor(Color.BLACK)
                        artView.visibility = View.VISIBLE
                    } else {
                        artView.visibility = View.VISIBLE
                    }
                    artView.startAnimation(fadeInAnimation)
                }
            }
        } else {
            clearArt()
        }
    }

    /**
     * Persists the flag that init reads back to choose the starting panel.
     */
    private fun saveShowCover(show: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_cover", show).apply()
    }

    /**
     * Rotates from 0 to the given angle about the center of the panel picked by showingTracks,
     * which showArt and showTracks change only after calling this; for example a 400 by 600 layout
     * gives a pivot of 200, 300. FlipAnimationListener receives the inverse flag and both layouts.
     */
    private fun animateFlip(degrees: Float) {
        var centerX: Float
        var centerY: Float

        if (showingTracks) {
            centerX = tracksListLayout.width / 2.0f
            centerY = tracksListLayout.height / 2.0f
        } else {
            centerX = artLayout.width / 2.0f
            centerY = artLayout.height / 2.0f
        }

        val rotation = FlipAnimation(0f, degrees, centerX, centerY)
        rotation.duration = 500
        rotation.interpolator = AccelerateInterpolator()
        rotation.setAnimationListener(FlipAnimationListener(!showingTracks, artLayout, tracksListLayout))

        if (!showingTracks) {
            artLayout.startAnimation(rotation)
        } else {
            tracksListLayout.startAnimation(rotation)
        }
    }

    /**
     * Stores false, shows the cover-art icon with the skin's switch_coverart animation, then
     * either uses the reveal effect, hiding the art image and showing the list, or flips by -90
     * degrees.
     */
    private fun showArt() {
        saveShowCover(false)

        switchButton?.setImageResource(skinController.getDrawableResource("btn_coverart_current_mask"))
        val fadeAnimation = skinController.loadAnimation("switch_coverart")
        switchButton?.startAnimation(fadeAnimation)

        if (skinController.isRevealArtEffect()) {
            artLayout.setBackgroundColor(Color.TRANSPARENT)
            artView.visibility = View.INVISIBLE
            tracksListLayout.visibility = View.VISIBLE
        } else {
            animateFlip(-90f)
        }

        showingTracks = true
        listener.onArtShown()
    }

    /**
     * Stores true, shows the playlist icon with the switch_playlist animation, makes the art image
     * visible when a path exists or clears it otherwise, then reveals it or flips by 90 degrees.
     */
    private fun showTracks() {
        saveShowCover(true)

        switchButton?.setImageResource(skinController.getDrawableResource("btn_playlist_current_mask"))
        val fadeAnimation = skinController.loadAnimation("switch_playlist")
        switchButton?.startAnimation(fadeAnimation)

        if (currentArtUseCase.getCurrentArtPath() != null) {
            artView.visibility = View.VISIBLE
        } else {
            clearArt()
        }

        if (skinController.isRevealArtEffect()) {
            artLayout.setBackgroundColor(Color.TRANSPARENT)
            artView.visibility = View.VISIBLE
        } else {
            animateFlip(90f)
        }

        showingTracks = false
        listener.onTracksShown()
    }

    /**
     * Replaces the cover with the skin's empty drawable and recycles bitmaps taken from the
     * previous cover, the list background and, for shadow skins, the layout background.
     */
    private fun clearArt() {
        lastArtPath = null

        var oldBitmap: Bitmap? = null
        var oldBg: Bitmap? = null
        var oldViewBg: Bitmap? = null

        val curDrawable = artView.drawable
        // When the view already shows emptyArt or nothing, no bitmaps are taken, so nothing is
        // recycled below.
        if (curDrawable != null && curDrawable !== emptyArt) {
            oldBitmap = DrawableUtils.toBitmap(curDrawable)

            if (skinController.isPlaybackArtWithShadow()) {
                oldViewBg = DrawableUtils.toBitmap(artLayout.background)
            }
            oldBg = DrawableUtils.toBitmap(artListBackground.drawable)
        }

        val emptyDrawable = skinController.getDrawable("playback_coverart_empty")
        emptyArt = emptyDrawable
        artView.setImageDrawable(emptyDrawable)
        artView.scaleType = ImageView.ScaleType.FIT_XY
        artListBackground.setImageDrawable(null)

        // The cover and list background bitmaps are recycled only after setImageDrawable has
        // replaced them in their views.
        if (oldBitmap != null) {
            oldBitmap.recycle()
            oldBg?.recycle()
        }

        if (oldViewBg != null) {
            oldViewBg.recycle()
        }

        CoverManager.clearCoverTag(artView)

        // Under the reveal effect the image gets a black backdrop and is made visible only when
        // showingTracks is false; other skins get a transparent layout instead.
        if (skinController.isRevealArtEffect()) {
            artView.setBackgroundColor(Color.BLACK)
            if (!showingTracks) {
                artView.visibility = View.VISIBLE
            }
        } else {
            artLayout.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * Returns the platform fade-in loaded with the skin context; the skin's turn_out animation is
     * loaded and given an ArtAnimationListener, but only the fade-in is returned.
     */
    private fun createFadeInAnimation(): Animation {
        val animation = AnimationUtils.loadAnimation(skinController.getSkinContext(), android.R.anim.fade_in)

        val fadeOutAnimation = skinController.loadAnimation("turn_out")
        val animationListener: Animation.AnimationListener = ArtAnimationListener()
        fadeOutAnimation.setAnimationListener(animationListener)

        return animation
    }

    private inner class ArtAnimationListener : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {

        }

        /**
         * Captures the tracks list visibility at the end and, 10 ms later on that view, swaps
         * which of the two layouts is shown.
         */
        override fun onAnimationEnd(animation: Animation?) {
            val wasHidden = tracksListLayout.visibility == View.GONE
            tracksListLayout.postDelayed({
                if (!wasHidden) {
                    tracksListLayout.visibility = View.GONE
                    artLayout.visibility = View.VISIBLE
                } else {
                    tracksListLayout.visibility = View.VISIBLE
                    artLayout.visibility = View.GONE
                }
            }, 10)
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }
    }

    private inner class ArtGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * GestureDetector reports later fling and long press events for a touch only if down
         * returns true.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            var result = true
            // dX is start x minus end x, and a missing start event gives 0; start 300, end 150
            // gives 150 and onNext, start 100, end 250 gives -150 and onPrevious, and moves of 100
            // pixels or less return false.
            val dX = ((e1?.x ?: e2.x) - e2.x).toInt()

            if (dX < 0) {
                if (dX < -100) {
                    listener.onPrevious()
                    ControlLogger.log("prev gesture")
                } else result = false
            } else if (dX > 0) {
                if (dX > 100) {
                    listener.onNext()
                    ControlLogger.log("next gesture")
                } else result = false
            } else result = false

            return result
        }

        override fun onLongPress(e: MotionEvent) {
            listener.onArtLongPress()
        }
    }
}
