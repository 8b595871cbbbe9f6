package com.galrovex.nrg.player.equalizer.settings

import a.b.b_2

interface EqualizerSettings {

    /**
     * Exposes the enabled flag wrapped in b_2, not a plain Boolean.
     */
    val enabled: b_2<Boolean>
}
