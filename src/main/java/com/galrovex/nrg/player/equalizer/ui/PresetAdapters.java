/*
 * Builds skinned list adapters over equalizer preset cursors. A CursorSource wraps one
 * EqualizerController query so the same query can run again after a delete. buildAdapter binds the
 * title column to the layout's title view and installs an item listener that deletes a preset and
 * swaps in a freshly loaded cursor.
 */
package com.galrovex.nrg.player.equalizer.ui;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.equalizer.core.EqualizerController;
import com.galrovex.nrg.player.utils.ui.adapter.CursorListAdapter;
import com.galrovex.nrg.skins.SkinController;

public final class PresetAdapters {
 
	
	/**
	 * Holds the activity that the query needs, and each subclass chooses which EqualizerController
	 * cursor method to call.
	 */
	private static abstract class CursorSource {

		protected Activity activity;
		protected EqualizerController manager;

		public CursorSource(Activity context) {
			activity = context;
			manager = EqualizerController.getInstance(context);
		}

		public abstract Cursor loadCursor();
	}
	
	private static final class  UserPresetCursorSource extends CursorSource {

		public UserPresetCursorSource(Activity context) {
			super(context);
		}

		@Override
		public Cursor loadCursor() {
			return EqualizerController.getPresetCursorDesc(activity);
		}
		
	}

	private static final class BuiltInPresetCursorSource extends CursorSource {

		public BuiltInPresetCursorSource(Activity context) {
			super(context);
		}

		@Override
		public Cursor loadCursor() {
			return EqualizerController.getPresetCursor(activity);
		}
	}

	/**
	 * Builds an adapter over getPresetCursorDesc results, using the item layout named by the
	 * caller.
	 */
	public static CursorListAdapter createAdapter(final Activity activity,
												  final SkinController skin, String name) {
		CursorSource source = new UserPresetCursorSource(activity);
		return buildAdapter(activity, skin, source, name);
	}

	/**
	 * Builds an adapter over getPresetCursor results, using the fixed edit-buttons item layout.
	 */
	public static CursorListAdapter createDefaultAdapter(final Activity activity,
														 final SkinController skin) {
		CursorSource source = new BuiltInPresetCursorSource(activity);
		return buildAdapter(activity, skin, source, "spinner_item_edit_buttons");
	}

	private static CursorListAdapter buildAdapter(final Activity activity,
			final SkinController skin, final CursorSource source, String layoutDrawable) {
		
		// The layout and the title view id are looked up by name through the skin, so the active
		// skin must define both.
		final int layout = skin.getLayoutResource(layoutDrawable);

		final EqualizerController manager = EqualizerController.getInstance(activity);
		final CursorListAdapter adapter = new CursorListAdapter(activity, skin, layout,
				source.loadCursor(), new String[] { EqualizerController.getTitleColumn() },
				new int[] { skin.getIdResource("title") });

		adapter.setListener(new CursorListAdapter.ItemListener() {
			
			@Override
			public Drawable getIcon(String name) {
				return null;
			}
			
			@Override
			public void onDelete(int id) {
				EqualizerController.deletePreset(activity, id);
				// The query runs again through the same source, so the list keeps the query and
				// order it was first loaded with.
				final Cursor cursor = source.loadCursor();
				adapter.swapCursor(cursor);

				Analytics.logEvent("");
			}
		});
		return adapter;
	}
}
