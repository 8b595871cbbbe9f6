/*
 * A plain Dialog created with the app's nrgThemeDialog style, which AbstractDialog uses as its
 * container.
 */
package com.galrovex.nrg.player.utils.ui.dialog;

import android.app.Dialog;
import android.content.Context;

import com.galrovex.nrg.player.R;

/**
 * Диалог с темой приложения
 */
public final class ThemedDialog extends Dialog {
	public ThemedDialog( Context context ) {
		super( context, R.style.nrgThemeDialog );
	}
}
