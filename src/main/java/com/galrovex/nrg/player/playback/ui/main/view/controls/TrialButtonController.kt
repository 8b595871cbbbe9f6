/*
 * Turns the skin's trial view into a tappable text button that forwards clicks to the listener and
 * can be shown or hidden. The view is looked up and wired on the first show() or hide() call. Its
 * tinted background is built at that same moment, and its colour is picked once per controller.
 */
package com.galrovex.nrg.player.playback.ui.main.view.controls

import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.TextView
import com.galrovex.nrg.player.R
import com.galrovex.nrg.skins.SkinController
import java.util.Random

class TrialButtonController(private val activity: Activity,
                            private val skinController: SkinController,
                            private val listener: TrialActionListener) {

    private val trialText: TextView by lazy {
        (activity.findViewById<View>(skinController.getIdResource("trial_icon")) as TextView).apply {
            val action = View.OnClickListener { listener.onTrialClicked() }
            setOnClickListener(action)
            // The background property setter only exists from API 16, so older releases fall back
            // to the deprecated setter.
            if (Build.VERSION.SDK_INT >= 16) {
                background = trialBackground
            } else {
                setBackgroundDrawable(trialBackground)
            }
            text = activity.resources.getString(R.string.ads_button_remove_ads_short)
        }
    }

    private val trialBackground: Drawable by lazy {
        val drawable = skinController.getDrawable("trial_background_mask")
        // Tint the button orange or green at random
        val resColor = if (Random().nextInt() % 2 == 0)
            R.color.ads_buy_button_color_orange
        else
            R.color.ads_buy_button_color_green
        var color = activity.resources.getColor(resColor)
        // SRC_IN keeps the mask's alpha shape and fills it with the chosen colour.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        return@lazy drawable
    }

    fun show() {
        trialText.visibility = View.VISIBLE
    }

    fun hide() {
        trialText.visibility = View.GONE
    }

    fun interface TrialActionListener {
        fun onTrialClicked()
    }
}
