/*
 * A yes/no message dialog whose layout adds a checkbox. Each toggle goes to a separate listener
 * set through setListener2, apart from the yes/no listener.
 */
package com.galrovex.nrg.player.utils.ui.dialog;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galrovex.nrg.player.R;

/** диалог да/нет с чекбоксом */
public final class CheckBoxDialog extends MessageDialog {
	private CheckBox checkBox;
	/** обработчик переключения чекбокса */
	private DialogCallback additionalListener;

	public CheckBoxDialog( final Activity activity, final byte rate ) {
		super( activity, "dialog_yes_no_checkbox" );
		checkBox = (CheckBox) dialog.findViewById( skin.getIdResource( "checkbox" ) );
		checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				if ( additionalListener != null ) {
					// The checked state is passed to onConfirm as the string "true" or "false",
					// and the return value is ignored.
					additionalListener.onConfirm( String.valueOf( isChecked ) );
				}
			}
		} );
	}

	public CheckBoxDialog( final Activity activity ) {
		this(activity, (byte) 0);
		// The title and message are set after this(...) has found the views, using the rating
		// strings.
		setTitle( R.string.rate );
		setMessageResource( R.string.dlg_msg_rate_app );
	}

	/** устанавливает текст чекбокса по ид строчки */
	public final void setCheckBoxTextResource( final int resource ) {
		setTextResource( checkBox, resource );
	}

	public final void setCheckBoxText( final String text ) {
		checkBox.setText( text );
	}

	/** выставляет обработчик для чекбокса */
	public final void setListener2( final DialogCallback listener ) {
		additionalListener = listener;
	}
}
