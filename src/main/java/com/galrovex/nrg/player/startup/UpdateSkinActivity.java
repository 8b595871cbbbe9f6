/*
 * Shows the welcome_update layout with two buttons. newSkin only closes the screen; oldSkin first
 * passes a fixed package name to AndroidUtils.rateApp, then closes.
 */
package com.galrovex.nrg.player.startup;

import android.os.Bundle;
import android.view.View;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.AndroidUtils;
import com.galrovex.nrg.player.utils.activity.NrgActivity;

public class UpdateSkinActivity extends NrgActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before the findViewById calls below, which expect newSkin and oldSkin to
		// be in this layout.
		setContentView(R.layout.welcome_update);
		findViewById(R.id.newSkin).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.oldSkin).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final String oldThemePackage = "com.galrovex.nrg.player.skin.base";
				AndroidUtils.rateApp(UpdateSkinActivity.this, oldThemePackage);
				finish();
			}
		});
	}
}
