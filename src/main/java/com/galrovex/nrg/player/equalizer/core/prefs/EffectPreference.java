/*
 * Keeps one integer effect setting in default shared preferences behind a per-instance cache, and
 * subclasses supply only the key and the default.
 */
package com.galrovex.nrg.player.equalizer.core.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

public abstract class EffectPreference {

	private Integer cachedValue;

	/**
	 * This runs the subclass overrides before the subclass constructor body, so they must not rely
	 * on subclass fields.
	 */
	public EffectPreference(Context context) {
		cachedValue = getValue(context);
	}
	
	public void setValue(Context context, int value) {
		this.cachedValue = value;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(getPrefKey(), value).apply();
	}
	
	public int getValue(Context context) {
		if(cachedValue==null){
			cachedValue = PreferenceManager.getDefaultSharedPreferences(context).getInt(getPrefKey(), getDefaultValue());
		}
		return cachedValue;
	}
	
	protected abstract String getPrefKey();
	public abstract int getDefaultValue();
}
