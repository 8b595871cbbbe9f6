/*
 * A yes/no dialog with an optional message and image, each made visible once it is set. Every
 * constructor runs setupButtons, which binds yes to onConfirm and no to onReject with callbackArg,
 * shows the matching toast and dismisses the dialog. Shown bitmaps are recycled when they are
 * replaced and in collectGarbage on cancel or dismiss.
 */
package com.galrovex.nrg.player.utils.ui.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovex.nrg.player.R;

public class MessageDialog extends YesNoDialog {
	private TextView messageView;
	private ImageView imageView;

	public MessageDialog( final Activity activity, final int titleResource, final int messageResource ) {
		this( activity );
		setTitle( titleResource );
		// A resource id of 0 means no message, and the message view keeps its layout state.
		if ( messageResource != 0 ) {
			setMessageResource( messageResource );
		}
	}

	public MessageDialog( final Activity activity, final String title, final String message ) {
		this(activity);
		setTitle( title );
		if ( message != null ) {
			setMessage( message );
		}
	}

	public MessageDialog( final Activity activity ) {
		super( activity, "dialog_yes_no" );
		setupButtons();
	}

	public MessageDialog( final Activity activity, final String layoutId ) {
		super( activity, layoutId );
		setupButtons();
	}

	private void setupButtons() {
		messageView = (TextView) dialog.findViewById( skin.getIdResource( "msg" ) );
		imageView = (ImageView) dialog.findViewById( skin.getIdResource( "img" ) );

		yesButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( final View v ) {
				// Without a listener, a click neither shows a toast nor closes the dialog.
				if ( listener != null ) {
					boolean good = listener.onConfirm( callbackArg );
					showResultToast( good );
					dismissDialog();
				}
			}
		} );

		//кнопка нет: тост о неудаче, если обработчик вернул true
		noButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( final View v ) {
				if ( listener != null ) {
					if ( listener.onReject( callbackArg ) ) {
						showResultToast( false );
					}
					dismissDialog();
				}
			}
		} );

		//тексты кнопок по умолчанию
		setYesTextResource( R.string.yes );
		setNoTextResource( R.string.no );
	}

	/** устанавливает сообщение для диалога по id строчки */
	public final void setMessageResource( int resource ) {
		setTextResource( messageView, resource );
		messageView.setVisibility( View.VISIBLE );
	}

	/** устанавливает текст сообщения */
	public final void setMessage( final String message ) {
		messageView.setText( message );
		messageView.setVisibility( View.VISIBLE );
	}

	/** позволяет задать свою картинку в диалоге */
	public final void setImage( final Drawable image ) {
		// The old bitmap is recycled only when a different drawable comes in, so setting the same
		// one again keeps it usable.
		if ( !image.equals( imageView.getDrawable() ) ) {
			recycleImage();
		}

		imageView.setImageDrawable( image );
		imageView.setVisibility( View.VISIBLE );
	}

	/** позволяет задать свою картинку в диалоге */
	public final void setImageBitmap( final Bitmap image ) {
		recycleImage(); //очищаем старую
		imageView.setImageBitmap( image );
		imageView.setVisibility( View.VISIBLE );
	}

	public final void formatMessage( final String... data ) {
		// The current message text is the format string. For example, "Delete %1$s?" with "a.mp3"
		// becomes "Delete a.mp3?". The toast texts are formatted the same way, and then the dialog
		// is shown.
		messageView.setText( String.format( messageView.getText().toString(), data ) );
//		настраиваем сообщения для показа тоста об удачном выполнении/неудаче
		if ( successMessage != null ) {
			successMessage = String.format( successMessage, (String[]) data );
		}
		if ( failureMessage != null ) {
			failureMessage = String.format( failureMessage, (String[]) data );
		}
		show2();
	}

	private void recycleImage() {
		if ( imageView != null ) {
			Drawable oldImage = imageView.getDrawable();
			if ( oldImage != null ) {
				// The current drawable must be a BitmapDrawable, because any other type fails this
				// cast.
				Bitmap bitmap = ( (BitmapDrawable) oldImage ).getBitmap();
				if ( bitmap != null ) {
					bitmap.recycle();
				}
			}
		}
	}

	public final void collectGarbage() {
		// Recycles the shown bitmap before the base class hook runs.
		recycleImage();
		super.collectGarbage();
	}

}
