/*
 * Bass boost setting kept through the EffectPreference cache, with its own preference key and a
 * default of 0.
 */
package com.galrovex.nrg.player.equalizer.core.prefs;

import android.content.Context;

public final class BassBoostPreference extends EffectPreference {

	public BassBoostPreference(Context context) {
		super(context);
	}

	@Override
	protected String getPrefKey() {
		return "bass boost pref";
	}

	@Override
	public int getDefaultValue() {
		return 0;
	}

}
