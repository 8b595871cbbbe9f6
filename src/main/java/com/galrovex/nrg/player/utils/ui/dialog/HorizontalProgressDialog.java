/*
 * Shows a horizontal progress bar with a text counter of the form done/max, which setMax and
 * setProgress keep in step with the bar.
 */
package com.galrovex.nrg.player.utils.ui.dialog;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

/** локальный прогресс диалог */
public final class HorizontalProgressDialog extends AbstractDialog {
	private ProgressBar progressBar;
	private TextView messageView;
	private TextView counterView;

	public HorizontalProgressDialog( final Activity activity ) {
		super( activity, "dialog_progress_horizontal" );
		progressBar = (ProgressBar) dialog.findViewById( skin.getIdResource( "progress" ) );
		messageView = (TextView) dialog.findViewById( skin.getIdResource( "msg" ) );
		counterView = (TextView) dialog.findViewById( skin.getIdResource( "counter" ) );
		counterView.setText( String.format( "%1$s/%2$s", progressBar.getProgress(), progressBar.getMax() ) );
		progressBar.setMax( 0 );
	}

	/** задает максимум индикатора */
	public final void setMax( final int max ) {
		// The counter restarts at 0/max, while the bar's own progress is left as it was.
		counterView.setText( "0/" + max );
		progressBar.setMax( max );
	}

	/** устанавливает, какая часть задачи уже выполнена */
	public final void setProgress( final int progress ) {
		progressBar.setProgress( progress );
		// The counter reads the bar's current max. For example, progress 3 with max 10 gives
		// "3/10".
		counterView.setText( progress + "/" + progressBar.getMax() );
	}
}
