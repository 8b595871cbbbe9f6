package com.galrovex.nrg.player.equalizer.settings

import io.reactivex.Single
import android.content.Context
import com.galrovex.nrg.player.equalizer.core.EqualizerController

interface EqualizerSettings {

    /**
     * Exposes the enabled flag wrapped in Single, not a plain Boolean.
     */
    val enabled: Single<Boolean>

    fun getVirtualizerLevel(): Int

    fun clearPreset(context: Context)

    companion object {
        @JvmStatic
        fun getInstance(context: Context): EqualizerSettings = EqualizerController.getInstance(context)
    }
}
