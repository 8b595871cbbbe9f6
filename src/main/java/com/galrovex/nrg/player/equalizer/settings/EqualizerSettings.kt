package com.galrovex.nrg.player.equalizer.settings

import a.b.b_2
import android.content.Context
import com.galrovex.nrg.player.equalizer.core.EqualizerController

interface EqualizerSettings {

    /**
     * Exposes the enabled flag wrapped in b_2, not a plain Boolean.
     */
    val enabled: b_2<Boolean>

    fun getVirtualizerLevel(): Int

    fun clearPreset(context: Context)

    companion object {
        @JvmStatic
        fun getInstance(context: Context): EqualizerSettings = EqualizerController.getInstance(context)
    }
}
