/*
 * Inits DefaultSkin with the test activity and no skin package, then checks that it looks up ids,
 * drawables, layouts and strings by name in the player's own resources. Names it lacks must give
 * 0. The last test builds a colour-filter button from attributes naming a colour and checks that,
 * once measured and laid out, its text takes that colour.
 */
package com.galrovex.nrg.skins;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ui.widgets.color.filter.DefaultColorFilterButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultSkinTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void defaultSkinResolvesNamesFromThePlayersResources() {
		SkinController skin = new DefaultSkin();
		// With null as the second argument, the assertions below require the activity's own
		// package to serve as the UI package.
		skin.initWithUiPackage(activity, null);

		assertEquals(activity.getPackageName(), skin.getUiPackageName());
		assertEquals(R.id.pager, skin.getIdResource("pager"));
		assertEquals(R.drawable.bg_texture_default, skin.getDrawableResource("bg_texture_default"));
		assertEquals(R.layout.help_view, skin.getLayoutResource("help_view"));
		assertEquals(activity.getString(R.string.app_name), skin.getString2("app_name"));
		View tabs = skin.inflateLayout("mt_text_tab");
		// The class is compared exactly, so a subclass of TextView at the layout's root would
		// fail.
		assertEquals(android.widget.TextView.class, tabs.getClass());
	}

	@Test
	public void aNameTheSkinLacksGivesZero() {
		SkinController skin = new DefaultSkin();
		skin.initWithUiPackage(activity, null);

		// 0 is never a valid Android resource id, so callers can test for it.
		assertEquals(0, skin.getIdResource("no_such_view"));
		assertEquals(0, skin.getDrawableResource("no_such_drawable"));
	}

	@Test
	public void colourFilterViewsTakeTheSkinColours() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.part, "8")
				.addAttribute(R.attr.colorType, "default_tertiary")
				.build();
		Button button = new DefaultColorFilterButton(activity, attrs);
		activity.setContentView(button);
		button.measure(0, 0);
		button.layout(0, 0, 100, 40);

		assertEquals(activity.getResources().getColor(R.color.default_tertiary), button.getCurrentTextColor());
	}
}
