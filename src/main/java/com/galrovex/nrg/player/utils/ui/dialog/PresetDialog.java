package com.galrovex.nrg.player.utils.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.ui.adapter.CursorListAdapter;

/**
 * Диалог выбора пресета.
 */
public abstract class PresetDialog extends ListDialog {
	/** адаптер пресетов на курсоре */
	protected CursorListAdapter presetAdapter;
	/** разрешать ли создание нового */
	protected boolean allowCreate;
	/** подпись пункта создания нового */
	protected String createLabel2;


	/**
	 * Runs refreshPresets during construction, before subclass fields are initialised.
	 * refreshPresets must not rely on them.
	 */
	public PresetDialog( final Activity activity, final boolean allowCreate ) {
		super( activity );
		this.allowCreate = allowCreate;
		if ( this.allowCreate ) {
			this.createLabel2 = activity.getResources().getString( R.string.create_new );
		}
		setTitle( R.string.presets );
		refreshPresets();

		// Replaces ListDialog's click handler. With allowCreate, row 0 is the create entry, and
		// the other rows pass their row id to onConfirm. listener must be set.
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick( final AdapterView<?> adapterView, final View view, final int position, final long l ) {
				if ( PresetDialog.this.allowCreate && position == 0 ) { //добавить, только если можно и попал куда надо
					onCreateRequested();
				} else {
					listener.onConfirm( String.valueOf( l ) );
				}
				// hide keeps the dialog and its adapter for the next show2, and does not run the
				// dismiss path.
				dialog.hide();
			}
		} );

		//при закрытии диалога закрываем курсор адаптера
		dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
			public void onDismiss( final DialogInterface dialogInterface ) {
				presetAdapter.getCursor().close();
			}
		} );
	}

	public final void show2() {
		// Presets are reloaded on every show.
		refreshPresets();
		super.show2();
	}

	/**
	 * Вызывается при выборе пункта создания нового пресета.
	 */
	protected abstract void onCreateRequested();

	/** освобождает адаптер пресетов и вызывает сборщик мусора */
	public final void collectGarbage() {
		super.collectGarbage();
		if ( presetAdapter != null ) {
			presetAdapter.release();
		}
	}

	//обновляет сведения по пресетам

	protected abstract void refreshPresets();

}
