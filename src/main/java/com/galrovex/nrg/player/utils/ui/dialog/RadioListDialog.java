/*
 * A single-choice list dialog. setItems fills the list and a new adapter, selectItem marks one
 * entry by index, and the adapter draws the selected or the normal mask at the right of each row.
 * A click records the choice, closes the dialog, passes the item to onConfirm and shows a result
 * toast when both messages are set. Closing without a click sends onReject(null).
 */
package com.galrovex.nrg.player.utils.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;

/**
 * диалог со списком и отметкой выбранного пункта
 */
public final class RadioListDialog extends AbstractDialog {
	//список всех
	protected final LinkedList<String> items = new LinkedList<String>();
	/** текущий выбранный */
	private int selectedIndex = -1;
	protected ListView listView;

	/** если ничего не выбрано - оповестить обработчик о неудачности */
	private boolean itemSelected;

	public RadioListDialog( final Activity activity ) {
		super( activity, "dialog_list" );
		listView = (ListView) dialog.findViewById( skin.getIdResource( "list" ) );

		//по щелчку - передает выбранный пункт обработчику
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick( AdapterView parent, View view, int position, long id ) {
				// This is set before dismissDialog so that closing on a click does not also report
				// a rejection.
				itemSelected = true;
				dismissDialog();
				boolean good = true;
				if ( listener != null ) {
					String selectedItem = (String) listView.getItemAtPosition( position );
					good &= listener.onConfirm( selectedItem );
				}
				//показываем тост в зависимости от результата, если сообщения заданы
				if ( successMessage != null && failureMessage != null ) {
					String message = good ? successMessage : failureMessage;
					Toast.makeText( RadioListDialog.this.activity, message, Toast.LENGTH_SHORT ).show();
				}
			}
		} );
	}

	/** указывает список для диалога, готовит адаптер */
	public final void setItems( final String... entries ) {
		items.clear();
		for ( String entry : entries ) {
			items.add( entry );
		}

		RadioAdapter adapter = new RadioAdapter( skin.getSkinContext(),
				skin.getLayoutResource( "dialog_list_item" ),
				skin.getIdResource( "item" ), entries );

		listView.setAdapter( adapter );
	}

	public final void selectItem( final String item ) {
		// The item is matched against the current items, so call this after setItems. An unknown
		// item gives -1, and no row is marked.
		selectedIndex = items.indexOf( item );
	}

	/** закрывает текущий диалог */
	public final void dismissDialog() {
		if ( !itemSelected && listener != null ) { //если ничего не выбрано - сообщаем обработчику отказ
			listener.onReject( null );
		}
		super.dismissDialog();
	}

	public final void collectGarbage() {
		super.collectGarbage();
	}

	/** адаптер списка с отметкой выбранного пункта */
	private final class RadioAdapter extends ArrayAdapter<String> {
		final int selectedMask;
		final int normalMask;

		public RadioAdapter( Context context, int resource, int textViewResourceId, String[] strings ) {
			super( context, resource, textViewResourceId, strings );
			// The masks are resolved once per adapter, which means once per setItems call.
			selectedMask = skin.getDrawableResource( "radio_selected_mask" );
			normalMask = skin.getDrawableResource( "radio_normal_mask" );
		}

		@Override
		public final View getView( final int position, final View convertView, final ViewGroup parent ) {
			View v = super.getView( position, convertView, parent );

			// The holder caches the label lookup on the row view, so findViewById runs once per
			// view.
			RadioHolder holder = (RadioHolder) v.getTag();
			if ( holder == null ) {
				holder = new RadioHolder();
				holder.label = (TextView) v.findViewById( skin.getIdResource( "item" ) );
				v.setTag( holder );
			}

			// Both branches set the drawable, because a recycled row view keeps the drawable from
			// its previous position.
			if ( position == selectedIndex ) {
				holder.label.setCompoundDrawablesWithIntrinsicBounds( 0, 0, selectedMask, 0 );
			} else {
				holder.label.setCompoundDrawablesWithIntrinsicBounds( 0, 0, normalMask, 0 );
			}

			return v;
		}

		/** держатель вью строки списка */
		private final class RadioHolder {
			TextView label;
		}
	}

}
