/*
 * An indeterminate progress dialog with optional title and message text.
 */
package com.galrovex.nrg.player.utils.ui.dialog;

import android.app.Activity;
import android.widget.TextView;

public final class SpinnerDialog extends AbstractDialog {
	private TextView messageView;

	private SpinnerDialog( final Activity activity, final String title, final String message ) {
		this( activity );
		setTitle( title );
		setMessage( message );
	}

	/** диалог-спиннер без заголовка и сообщения */
	public SpinnerDialog( final Activity activity ) {
		super( activity, "dialog_progress_spinner" );
		// The dialog_progress_spinner layout must contain a msg view for setMessage to work.
		messageView = (TextView) dialog.findViewById( skin.getIdResource( "msg" ) );
	}

	/** для произвольного ид/названия диалога с пустым сообщением */
	public SpinnerDialog( final Activity activity, final int titleId ) {
		// Loads the title from resources and passes an empty message through the private
		// constructor.
		this( activity, activity.getResources().getString( titleId ), "" );
	}

	/** устанавливает текст сообщения */
	public final void setMessage( final String message ) {
		messageView.setText( message );
	}
}
