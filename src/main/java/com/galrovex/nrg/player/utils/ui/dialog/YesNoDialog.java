/*
 * Finds yes and no buttons by id in the given layout. Subclasses attach the click handlers, and
 * the setters here change only labels and visibility.
 */
package com.galrovex.nrg.player.utils.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

/**
 * Диалог с кнопками да/нет
 */
public class YesNoDialog extends AbstractDialog {
	protected Button yesButton;
	protected Button noButton;

	public YesNoDialog( Activity activity, String layoutId ) {
		super( activity, layoutId );
		yesButton = (Button) dialog.findViewById( skin.getIdResource( "yes" ) );
		noButton = (Button) dialog.findViewById( skin.getIdResource( "no" ) );
	}

	public final void setYesTextResource( int id ) {
		setTextResource( yesButton, id );
	}

	public final void setYesText( final String text ) {
		yesButton.setText( text );
	}

	public final void setNoTextResource( int id ) {
		setTextResource( noButton, id );
	}

	public final void setNoText( final String text ) {
		noButton.setText( text );
	}

	public final void hideNoButton() {
		// GONE also removes the button's space from the layout.
		noButton.setVisibility( View.GONE );
	}
}
