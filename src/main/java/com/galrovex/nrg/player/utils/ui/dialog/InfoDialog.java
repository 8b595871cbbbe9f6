/*
 * A message dialog with only the yes button. Each constructor hides the no button after
 * MessageDialog has set the title, the text and the handlers.
 */
package com.galrovex.nrg.player.utils.ui.dialog;

import android.app.Activity;
import android.view.View;

/** информационное окно с одной кнопкой */
public final class InfoDialog extends MessageDialog {
	public InfoDialog( final Activity activity, final int titleResource, final int messageResource ) {
		super( activity, titleResource, messageResource );
		noButton.setVisibility( View.GONE );
	}

	public InfoDialog( final Activity activity, final String title, final String message ) {
		super( activity, title, message );
		noButton.setVisibility( View.GONE );
	}
}
