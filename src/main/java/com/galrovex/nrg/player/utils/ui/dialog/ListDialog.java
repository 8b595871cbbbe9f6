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

import java.util.Collections;
import java.util.LinkedList;

/** диалог со списком для выбора пункта */
public class ListDialog extends AbstractDialog {
	//список всех

	protected final LinkedList<String> items = new LinkedList<String>();
	protected ListView listView;

	/**
	 * Set once an item is clicked, so dismissDialog does not report onReject. It is never cleared.
	 */
	private boolean itemSelected;

	public ListDialog( final Activity activity ) {
		super( activity, "dialog_list" );
		listView = (ListView) dialog.findViewById( skin.getIdResource( "list" ) );

		//по щелчку - передает выбранный пункт обработчику
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick( AdapterView parent, View view, int position, long id ) {
				// Must be set before dismissing, or the dismissal would be reported as a reject.
				itemSelected = true;
				dismissDialog();
				boolean good = true;
				if ( listener != null ) {
					String selectedItem = (String) listView.getItemAtPosition( position );
					good = listener.onConfirm( selectedItem );
				}
				//показываем тост в зависимости от результата, если сообщения заданы
				if ( successMessage != null && failureMessage != null ) {
					String message = good ? successMessage : failureMessage;
					Toast.makeText( ListDialog.this.activity, message, Toast.LENGTH_SHORT ).show();
				}
			}
		} );
	}

	/** указывает список для диалога, готовит адаптер */
	public final void setItems( final String... entries ) {
		// Replaces all items and builds a fresh adapter from the skin's dialog_list_item layout.
		items.clear();
		Collections.addAll( items, entries );

		ArrayAdapter<String> adapter = new ItemAdapter( skin.getSkinContext(),
				skin.getLayoutResource( "dialog_list_item" ),
				skin.getIdResource( "item" ), entries );

		listView.setAdapter( adapter );
	}

	public final void removeItem( final String item ) {
		// Only the first equal item is removed, and then the list is rebuilt.
		items.remove( item );
		setItems( items.toArray( new String[] {} ) );
	}

	public final void insertItem( final String item, int position ) {
		// Duplicates are ignored. A position at or past the end becomes size, so 5 in a 3-item
		// list appends at index 3, after the last item.
		if ( !items.contains( item ) ) {
			position = position >= items.size() ? items.size() : position;
			items.add( position, item );
			setItems( items.toArray( new String[] {} ) );
		}
	}

	/** закрывает текущий диалог */
	public final void dismissDialog() {
		// Listeners must accept null here, because every close without a click reports
		// onReject(null).
		if ( !itemSelected && listener != null ) { //если ничего не выбрано - сообщаем обработчику отказ
			listener.onReject( null );
		}
		super.dismissDialog();
	}

	public final String[] getItems() {
		return items.toArray( new String[0] );
	}

	public void collectGarbage() {
		super.collectGarbage();
	}

	/**
	 * адаптер списка с разметкой из скина
	 */
	private final class ItemAdapter extends ArrayAdapter<String> {
		public ItemAdapter( Context context, int resource, int textViewResourceId, String[] strings ) {
			super( context, resource, textViewResourceId, strings );
		}

		@Override
		public final View getView( final int position, final View convertView, final ViewGroup parent ) {
			View v = super.getView( position, convertView, parent );

			// The holder is cached in the row tag, so reused rows skip the id lookup.
			ItemHolder holder = (ItemHolder) v.getTag();
			if ( holder == null ) {
				holder = new ItemHolder();
				holder.label = (TextView) v.findViewById( skin.getIdResource( "item" ) );
				v.setTag( holder );
			}
			return v;
		}

		/** держатель вью строки списка */
		private final class ItemHolder {
			TextView label;
		}
	}

}
