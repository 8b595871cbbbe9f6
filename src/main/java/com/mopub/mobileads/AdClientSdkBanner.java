/*
 * Adapts a MoPub custom event banner to the ad client SDK's AdClientView, requesting a 320x50
 * banner. loadBanner checks that the server extras carry a placement key and an ad server URL,
 * then builds and configures the view, registers this class as its listener and starts it. SDK
 * callbacks then report load, failure and clicks to MoPub's banner listener. A received ad is
 * wrapped in a new FrameLayout, and onInvalidate detaches both views, unregisters and destroys the
 * SDK view.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

import com.nordenor.android.sdk.listeners.ClientAdListener;
import com.nordenor.android.sdk.type.AdType;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.nordenor.android.sdk.view.AdClientView;
import com.mopub.common.util.Views;

import java.util.HashMap;
import java.util.Map;

public class AdClientSdkBanner extends CustomEventBanner implements ClientAdListener {
    private static final String ADSERVER_URL_KEY = "adServerUrl";
    private static final String ADSPACE_ID_KEY = "placementKey";

    /**
     * Kept so the SDK callbacks, which arrive after loadBanner returns, can report to MoPub.
     */
    private CustomEventBannerListener customEventBannerListener;
    private AdClientView adClientView;
    private FrameLayout frameLayout;

    @Override protected void loadBanner(Context context, CustomEventBannerListener bannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        this.customEventBannerListener = bannerListener;
        if (extrasAreValid(serverExtras)) {
            String adSpaceId = serverExtras.get(ADSPACE_ID_KEY);
            String adServerUrl = serverExtras.get(ADSERVER_URL_KEY);
            adClientView = buildAdClientSdkBanner(context, adSpaceId, adServerUrl, AdType.BANNER_320X50);
            adClientView.addClientAdListener(AdClientSdkBanner.this);
            adClientView.init();
        }else{
            // Missing or empty extras fail at once, and no SDK view is created.
            bannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override protected void onInvalidate() {
        if(frameLayout!=null){
            Views.removeFromParent(frameLayout);
        }
        if (adClientView != null) {
            Views.removeFromParent(adClientView);
            adClientView.removeClientAdListener(AdClientSdkBanner.this);
            adClientView.destroy();
            // Fields are nulled, so a repeated invalidate does nothing more.
            adClientView = null;
        }
        frameLayout = null;
    }

    public AdClientView buildAdClientSdkBanner(Context context, String adSpaceId,String adServerUrl ,AdType adType) {
        AdClientView adClientView = new AdClientView(context);
        HashMap<ParamsType,Object> configuration = new HashMap<ParamsType,Object>();
        configuration.put(ParamsType.KEY, adSpaceId);
        configuration.put(ParamsType.ADTYPE, adType.toString());
        configuration.put(ParamsType.AD_SERVER_URL, adServerUrl);
        configuration.put(ParamsType.REFRESH_INTERVAL, 0);
        adClientView.setConfiguration(configuration);
        adClientView.setTag("MoPubMediation");
        return adClientView;
    }

    private boolean extrasAreValid(Map<String, String> serverExtras) {
        final String adunit = serverExtras.get(ADSPACE_ID_KEY);
        final String adServerUrl = serverExtras.get(ADSERVER_URL_KEY);
        return (adunit != null && adunit.length() > 0) && (adServerUrl != null && adServerUrl.length() > 0);
    }

    @Override public void onReceivedAd(AbstractAdClientView view) {
        if(view != null){
            // Both the view and any earlier wrapper are detached, so the view can be added to the
            // new FrameLayout without already having a parent.
            Views.removeFromParent(view);
        }
        if(frameLayout != null){
            Views.removeFromParent(frameLayout);
        }
        frameLayout = new FrameLayout(view.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameLayout.setLayoutParams(params);
        // Adds the field adClientView, not the callback's view argument.
        frameLayout.addView(adClientView);
        customEventBannerListener.onBannerLoaded(frameLayout);
    }

    @Override public void onFailedToReceiveAd(AbstractAdClientView view) {
        // Every SDK failure is reported as SERVER_ERROR.
        customEventBannerListener.onBannerFailed(MoPubErrorCode.SERVER_ERROR);
    }

    @Override public void onLoadingAd(AbstractAdClientView view, String s) {}

    @Override public void onShowAdScreen(AbstractAdClientView view) {
        // The SDK opening its ad screen is counted as a banner click.
        customEventBannerListener.onBannerClicked();
    }

    @Override public void onClosedAd(AbstractAdClientView view) {}

}
