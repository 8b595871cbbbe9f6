/*
 * Opens the launch screen, checks the button label and clicks the button. It then inspects the
 * intent Robolectric recorded instead of starting it: the intent must name the player's
 * StartActivity, carry this package under "skin package", and resolve to an activity.
 */
package com.galrovex.nrg.skins.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.galrovex.nrg.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	@Test
	public void theButtonStartsThePlayerWithTheSkinPackage() {
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		Button button = activity.findViewById(R.id.download_button);
		assertEquals(activity.getString(R.string.skin_launch_button), button.getText().toString());

		button.performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.galrovex.nrg.player.activity.StartActivity", started.getComponent().getClassName());
		assertEquals(activity.getPackageName(), started.getStringExtra("skin package"));
		// Resolving shows the named activity is declared in the manifest the test runs with, so
		// the intent could really be started.
		assertNotNull(activity.getPackageManager().resolveActivity(started, 0));
	}
}
