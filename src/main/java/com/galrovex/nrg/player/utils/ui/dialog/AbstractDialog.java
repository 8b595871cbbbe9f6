/*
 * Builds a skinned dialog from a named layout and keeps the shared state for subclasses: the host
 * activity, the ThemedDialog, the result listener, a callback argument and optional success and
 * failure toast texts. The constructor inflates the layout, applies an optional skin width, finds
 * the title and icon views, and routes cancel and dismiss to collectGarbage. Subclasses call super
 * first and then look up their own views in dialog. Showing and toasts are skipped once the
 * activity is no longer alive.
 */
package com.galrovex.nrg.player.utils.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.ui.UiUtils;
import com.galrovex.nrg.skins.SkinController;
import com.galrovex.nrg.skins.utils.ImageUtils;

/**
 * Базовый класс всех диалогов.
 * <p/>
 * Контейнер диалога - ThemedDialog.
 */
public abstract class AbstractDialog {
	/** целевая активити, которую нужно указывать для диалога */
	protected Activity activity;
	/** текущий диалог */
	protected ThemedDialog dialog;
	/** обработчик результата */
	protected DialogCallback listener;
	/** контроллер скинов для открытия ресурсов */
	protected SkinController skin = new SkinController();
	/** сообщение об удачном выполнении */
	protected String successMessage;
	/** соответственно о неудачном */
	protected String failureMessage;
	/** аргумент, передаваемый в обработчик результата */
	protected String callbackArg;
	/** Optional listener used for cancel dialog */
	private DialogInterface.OnCancelListener cancelListener;
	private TextView titleView;
	private ImageView iconView;

	public AbstractDialog( final Activity activity, final String layoutId ) {
		this.activity = activity;

		// The skin must be initialised before the layout and the id lookups below, because all of
		// them go through it.
		skin.initWithUiPackage( activity.getApplicationContext(), null );
		final ThemedDialog createdDialog = new ThemedDialog( activity );
		// Android requires the title feature to be requested before setContentView, so these two
		// calls must stay in this order.
		createdDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		createdDialog.setContentView( skin.inflateLayout( layoutId ) );

		//ширину окна диалога берём из ресурса скина, если он её задаёт
		int widthId = skin.getIdentifier2( "dialog_width", "dimen" );
		// An id of 0 means the skin defines no dialog_width, so the theme's width stays in effect.
		if ( widthId != 0 ) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			// Copying the current attributes first keeps every attribute except width unchanged.
			params.copyFrom( createdDialog.getWindow().getAttributes() );
			params.width = (int) skin.getSkinResources().getDimension( widthId );
			createdDialog.getWindow().setAttributes( params );
		}

		createdDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
			public void onCancel( final DialogInterface dialog ) {
				// The field is read when the cancel happens, so a listener set after construction
				// is still called.
				if ( cancelListener != null ) {
					cancelListener.onCancel( dialog );
				}
				collectGarbage();
			}
		} );

		createdDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
			public void onDismiss( final DialogInterface dialog ) {
				collectGarbage();
			}
		} );

		// Both views are looked up only once, here. setTitle and setIcon use them, so the layout
		// must contain these ids.
		titleView = (TextView) createdDialog.findViewById( skin.getIdResource( "title" ) );
		iconView = (ImageView) createdDialog.findViewById( skin.getIdResource( "icon" ) );
		dialog = createdDialog;
	}

	public void show2() {
		// Nothing is shown for an activity that is no longer alive. Any exception from show is
		// logged and does not reach the caller.
		if ( ImageUtils.isActivityAlive( activity ) ) {
			try {
				dialog.show();
			} catch ( Exception e ) {
				Logger.errorWithThrowable( "AbstractDialog", "Failed to show dialog", e );
			}
		}
	}

	/** запрещает отмену диалога */
	public final void disableCancel() {
		dialog.setCancelable( false );
	}

	public final void setOnCancelListener( DialogInterface.OnCancelListener onCancelListener ) {
		if ( dialog != null ) {
			cancelListener = onCancelListener;
		}
	}


	public final void setTitle( int id ) {
		setTextResource( titleView, id );
	}

	public final void setTitle( final String title ) {
		titleView.setText( title );
	}

	/** устанавливает иконку */
	public final void setIcon( final int id ) {
		iconView.setImageResource( id );
	}

	/**
	 * выставляет сообщение об успехе - "Файл удален"
	 */
	public final void setFileDeletedMessage() {
		successMessage = this.activity.getResources().getString( R.string.toast_file_deleted );
	}

	public final void setListener( DialogCallback listener ) {
		this.listener = listener;
	}

	public void dismissDialog() {
		UiUtils.dismissSafely( dialog );
	}

	/** открыт ли диалог */
	public final boolean isShowing() {
		return dialog != null ? dialog.isShowing() : false;
	}

	/** аргумент событий */
	public final void setCallbackArg( final String callbackArg ) {
		this.callbackArg = callbackArg;
	}

	/** помощник быстрой установки текста по ид строчки из values */
	protected final void setTextResource( TextView textView, int stringId ) {
		textView.setText( activity.getResources().getString( stringId ) );
	}

	/** показывает произвольное сообщение в соответствии с полученным результатом */
	protected final void showResultToast( boolean showMessage ) {
		// true picks successMessage and false picks failureMessage. If the chosen message is null,
		// no toast is shown.
		if ( ImageUtils.isActivityAlive( activity ) ) {
			if ( showMessage && successMessage != null ) {
				Toast.makeText( activity, successMessage, Toast.LENGTH_SHORT ).show();
			} else if ( !showMessage && failureMessage != null ) {
				Toast.makeText( activity, failureMessage, Toast.LENGTH_SHORT ).show();
			}
		}
	}

	public void collectGarbage() {
		// Runs on every cancel and dismiss. Subclasses override it to release images or adapters
		// and still call super.
		System.gc();
	}

}
