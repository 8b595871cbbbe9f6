package com.galrovex.nrg.skins.presets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galrovex.nrg.skins.utils.Callback;
import com.galrovex.nrg.skins.utils.ImageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresetStoreTest {

	private SkinEntry loaded;

	@Test
	public void aColourPresetIsStoredAndReadBack() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PresetStore store = new PresetStore(activity);
		ImageUtils.setTertiaryColor(activity, 0xFF112233);
		assertFalse(store.presetExists("Evening"));

		int id = store.createPreset("Evening");
		store.fetchPreset(id, new Callback<SkinEntry>() {
			@Override
			public void onSuccess(SkinEntry entry) {
				loaded = entry;
			}
		});

		assertTrue(store.presetExists("Evening"));
		assertTrue(store.getUserPresetTitles().contains("Evening"));
		assertEquals(id, loaded.getId());
		assertEquals("Evening", loaded.getTitle());

		// another colour is chosen, then the stored preset is loaded again
		ImageUtils.setTertiaryColor(activity, 0xFF445566);
		ImageUtils.initUiColor(activity, true, id);
		assertEquals(0xFF112233, ImageUtils.getTertiaryColor());
	}
}
