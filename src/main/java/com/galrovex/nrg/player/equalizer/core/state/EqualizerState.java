package com.galrovex.nrg.player.equalizer.core.state;

import com.galrovex.nrg.player.equalizer.settings.EqualizerSettings;

/**
 * Equalizer state as the main screen reads it: the enabled flag, handed out as a single-value holder.
 */
public interface EqualizerState extends EqualizerSettings {

	@Override
	io.reactivex.Single<Boolean> getEnabled();
}
