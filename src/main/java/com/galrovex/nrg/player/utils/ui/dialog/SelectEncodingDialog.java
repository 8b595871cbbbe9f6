/*
 * Lets the user pick a text encoding. entries and values hold the display names and the ids from
 * two parallel resource arrays. The select button opens a ListDialog of names, and yes sends the
 * chosen id to the listener.
 */
package com.galrovex.nrg.player.utils.ui.dialog;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;

import com.galrovex.nrg.player.R;

import java.util.ArrayList;

public final class SelectEncodingDialog extends MessageDialog {
	private Button encodingButton;
	/** кодировки */
	private ArrayList<String> entries = new ArrayList<String>();
	//соотвествующие ид'шки кодировок

	private ArrayList<String> values = new ArrayList<String>();
	//выбранная кодировка

	private String selectedValue;

	public SelectEncodingDialog( final Activity activity ) {
		super( activity, "dialog_yes_no_select" );

		Resources resources = activity.getResources();

		String[] temp = resources.getStringArray( R.array.encoding_entries );
		for ( String s : temp ) {
			entries.add( s );
		}
		values.clear();
		temp = resources.getStringArray( R.array.encoding_values );
		for ( String s : temp ) {
			values.add( s );
		}

		encodingButton = (Button) dialog.findViewById( skin.getIdResource( "select_encoding" ) );
		encodingButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View view ) {
				final ListDialog listDialog = new ListDialog( activity );
				listDialog.setTitle( R.string.encoding );
				listDialog.setItems( entries.toArray( new String[] {} ) );

				listDialog.setListener( new DialogCallback() {
					public boolean onReject( String path ) {
						return false;
					}

					public boolean onConfirm( String selectedEntry ) {
						//запоминаем идентификатор выбранной кодировки

						selectedValue = values.get( entries.indexOf( selectedEntry ) );
						encodingButton.setText( selectedEntry );
						return true;
					}
				} );
				listDialog.show2();
			}
		} );

		yesButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( final View v ) {
				if ( listener != null ) {
					// selectedValue is null if nothing was picked and setSelectedValue was never
					// called.
					listener.onConfirm( selectedValue );
					dismissDialog();
				}
			}
		} );
	}

	public final void setSelectedValue( String value ) {
		this.selectedValue = value;
		// value must be one of the encoding values, because otherwise indexOf gives -1 and get
		// throws. This call also shows the dialog.
		encodingButton.setText( entries.get( values.indexOf( value ) ) );
		show2();
	}
}
