/*
 * Ads provider that shows the app's own upsell screen instead of a network ad, with nothing to
 * preload; it reports itself as reward based and returns zero for both priority and default ratio.
 */
package com.galrovex.nrg.player.ads.display.provider.offline;

import android.content.Context;
import android.content.Intent;

import com.galrovex.nrg.player.ads.display.AdsRequestParams;
import com.galrovex.nrg.player.ads.display.provider.AdsProvider;
import com.galrovex.nrg.player.ads.ui.OfflineAdActivity;

public final class RemoveAdScreen extends AdsProvider {

	public RemoveAdScreen(Context context) {
		super(context);
	}

	@Override
	public String getProviderName() {
		return "remove_ad_screen";
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public void preload() { // nothing to preload
	}

	@Override
	public boolean isRewardBased() {
		return true;
	}

	@Override
	protected int getDefaultRatio() {
		return 0;
	}

	@Override
	public void show(AdsRequestParams params, AdListener2 listener2) {
		Intent i = new Intent(context, OfflineAdActivity.class);
		// NEW_TASK lets startActivity work when context is not an Activity, which Android requires
		// for launches from other contexts.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra("stop music", params.dismissible);
		context.startActivity(i);
		// Both callbacks fire right after the launch, so the listener sees the ad as finished
		// before the user has touched the screen.
		listener2.onAdOpened();
		listener2.onAdClosed();
	}

}
