/*
 * Stores the balance effect setting in default shared preferences under a fixed key, with 15 as
 * the default.
 */
package com.galrovex.nrg.player.equalizer.core.prefs;

import android.content.Context;

public final class BalancePreference extends EffectPreference {

	public BalancePreference(Context context) {
		super(context);
	}

	@Override
	protected String getPrefKey() {
		return "balance pref";
	}

	@Override
	public int getDefaultValue() {
		return 15;
	}

}
