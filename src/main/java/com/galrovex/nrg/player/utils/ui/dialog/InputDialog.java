/*
 * A text-input dialog on the dialog_create layout. When text is required, the save button stays
 * disabled while the field is blank or equals the queue title. On save, the subclass's validate
 * picks onReject or onConfirm for the text, and then a result toast is shown and the dialog is
 * dismissed. The cancel button reports an empty string to a separate callback, and the keyboard
 * opens when the dialog is shown.
 */
package com.galrovex.nrg.player.utils.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.AndroidUtils;

/**
 * Диалог с полем ввода текста.
 */
public abstract class InputDialog extends YesNoDialog {
	protected EditText inputField;

	protected TextView messageView;

	private DialogCallback callback;

	//проверять поле или нет на пустоту
	private boolean requireNonEmpty;
	private final String queueTitle;

	/** создает диалог по стандартному шаблону */
	public InputDialog( final Activity activity, final boolean requireText ) {
		super( activity, "dialog_create" );
		requireNonEmpty = requireText;

		queueTitle = activity.getResources().getString( R.string.queue_title );
		inputField = (EditText) dialog.findViewById( skin.getIdResource( "edit" ) );
		messageView = (TextView) dialog.findViewById( skin.getIdResource( "msg" ) );

		inputField.addTextChangedListener( new TextWatcher() {
			public void onTextChanged( CharSequence s, int start, int before, int count ) {
				String input = s.toString().trim();

				// This applies only when text is required. Text that is blank after trimming, or
				// exactly the queue_title string, disables save; for example, "  " trims to "" and
				// disables it.
				if ( requireNonEmpty ) {
					InputDialog.this.yesButton.setEnabled( !"".equals( input ) );

					if ( yesButton.isEnabled() ) {
						yesButton.setEnabled( !queueTitle.equals( input ) );
					}
				}
			}

			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
			}

			public void afterTextChanged( Editable s ) {
			}
		} );

		yesButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				String name = inputField.getText().toString();
				boolean good = true;
				// With no listener, good stays true, so the success toast still shows if one is
				// set.
				if ( listener != null ) {
					if ( validate( name ) ) {
						good &= listener.onReject( name );
					} else {
						good &= listener.onConfirm( name );
					}
				}
				showResultToast( good );
				dismissDialog();
			}
		} );

		setTextResource( yesButton, R.string.save );

		//кнопка отмены - просто выйти из диалога
		setTextResource( noButton, R.string.cancel );
		noButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) {
				if ( callback != null ) {
					callback.onConfirm( "" );
				}
				dismissDialog();
			}
		} );

		// setOnShowListener exists from API level 8, so on older systems the dialog opens without
		// the keyboard.
		if ( Build.VERSION.SDK_INT >= 8 ) {
			dialog.setOnShowListener( new DialogInterface.OnShowListener() {
				public void onShow( DialogInterface arg0 ) {
					AndroidUtils.showKeyboard( skin.getSkinContext(), inputField );
				}
			} );
		}
	}

	/** устанавливает текст для поля ввода */
	public final void setText( final String entered ) {
		inputField.setText( entered );
	}

	public final void setMessage( final String entered ) {
		messageView.setText( entered );
	}

	public final void setMessageResource( final int textId ) {
		setTextResource( messageView, textId );
	}

	/** устанавливает текст для поля ввода и выделяет его целиком */
	public final void setTextAndSelectAll( final String entered ) {
		inputField.setText( entered );
		inputField.setSelection( 0, entered.length() );
	}

	/**
	 * проверка введенного текста
	 * 
	 * @return true - обработчику передается onReject, иначе onConfirm
	 */
	protected abstract boolean validate( String data );

	public final void show2() {
		// The watcher fires only on changes, so the starting state of the save button is set here
		// from the current text.
		yesButton.setEnabled( !requireNonEmpty || !"".equals( inputField.getText().toString().trim() ) );
		super.show2();
	}

}
