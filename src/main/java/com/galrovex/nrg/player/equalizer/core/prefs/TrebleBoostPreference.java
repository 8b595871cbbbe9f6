/*
 * Treble boost setting kept by EffectPreference in default shared preferences under its own key,
 * with a default of 0.
 */
package com.galrovex.nrg.player.equalizer.core.prefs;

import android.content.Context;

public final class TrebleBoostPreference extends EffectPreference {

	public TrebleBoostPreference(Context context) {
		super(context);
	}

	@Override
	protected String getPrefKey() {
		return "treble boost pref";
	}

	@Override
	public int getDefaultValue() {
		return 0;
	}

}
