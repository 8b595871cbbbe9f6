/*
 * Mutable holder for one decoded preset row, filled by EqualizerSettings.getPresetById and read by
 * EqualizerController.loadPresetAsync; bands is kept by reference and not copied.
 */
package com.galrovex.nrg.player.equalizer.core;

public final class EqualizerPreset {

	private int[] bands;
	private int bassBoost;
	private int virtualizer;
	/**
	 * A fraction: a stored value of 50 becomes 0.5f.
	 */
	private float preamp;
	private int reverb;
	private String presetTitle;

	public int[] getBands() {
		return bands;
	}

	public void setBands(int[] bands) {
		this.bands = bands;
	}

	public int getBassBoost() {
		return bassBoost;
	}

	public void setBassBoost(int bassBoost) {
		this.bassBoost = bassBoost;
	}

	public int getVirtualizer() {
		return virtualizer;
	}

	public void setVirtualizer(int virtualizer) {
		this.virtualizer = virtualizer;
	}

	public float getPreamp() {
		return preamp;
	}

	public void setPreamp(float preamp) {
		this.preamp = preamp;
	}

	public int getReverb() {
		return reverb;
	}

	public void setReverb(int reverb) {
		this.reverb = reverb;
	}

	public String getTitle() {
		return presetTitle;
	}

	public void setTitle(String title) {
		this.presetTitle = title;
	}
}
