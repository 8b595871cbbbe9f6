package com.galrovex.nrg.player.equalizer.ui.fragment;

/**
 * interface of the activity hosting the equalizer fragments
 *
 * @see BandsFragment
 * @see EffectsFragment
 */
public interface EqualizerHost {

	/**
	 * call when equalizer changed by user input
	 */
	void onEqualizerChanged();

	/**
	 * @return true if equalizer is enabled
	 */
	boolean isEqualizerEnabled();
}
