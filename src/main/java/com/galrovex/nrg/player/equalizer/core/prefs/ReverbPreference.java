/*
 * Reverb setting kept through the EffectPreference cache under its own preference key, starting at
 * 0 when nothing is stored.
 */
package com.galrovex.nrg.player.equalizer.core.prefs;

import android.content.Context;

public final class ReverbPreference extends EffectPreference {

	public ReverbPreference(Context context) {
		super(context);
	}

	@Override
	protected String getPrefKey() {
		return "reverb pref";
	}

	@Override
	public int getDefaultValue() {
		return 0;
	}

}
