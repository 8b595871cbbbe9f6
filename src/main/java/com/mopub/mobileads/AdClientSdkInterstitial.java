/*
 * Adapts a MoPub custom event interstitial to the ad client SDK's AdClientInterstitial.
 * loadInterstitial validates the placement key and ad server URL from the server extras, then
 * builds and configures the interstitial, registers this class as its listener and starts loading.
 * Any thrown exception is reported as INTERNAL_ERROR. MoPub learns of a finished load from
 * onLoadingAd once isAdLoaded is true; show, close and click events are forwarded to MoPub's
 * listener, and onInvalidate destroys the SDK object.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

import com.nordenor.android.sdk.listeners.ClientAdListener;
import com.nordenor.android.sdk.type.AdType;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.nordenor.android.sdk.view.AdClientInterstitial;

import java.util.HashMap;
import java.util.Map;

public class AdClientSdkInterstitial extends CustomEventInterstitial implements ClientAdListener {
    private static final String ADSERVER_URL_KEY = "adServerUrl";
    private static final String ADSPACE_ID_KEY = "placementKey";
    private static final String TAG = AdClientSdkInterstitial.class.getSimpleName();

    private CustomEventInterstitialListener customEventInterstitialListener;
    private AdClientInterstitial adClientInterstitial;

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener interstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        this.customEventInterstitialListener = interstitialListener;
        // Any exception from building, registering or loading is reported as INTERNAL_ERROR and
        // logged, with a fallback text when it has no message.
        try {
            if (extrasAreValid(serverExtras)) {
                String adSpaceId = serverExtras.get(ADSPACE_ID_KEY);
                String adServerUrl = serverExtras.get(ADSERVER_URL_KEY);
                adClientInterstitial = buildAdClientSdkInterstitial(context, adSpaceId, adServerUrl);
                adClientInterstitial.addClientAdListener(this);
                adClientInterstitial.load();
            } else {
                interstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
        }catch (Exception e){
            interstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
            Log.e(TAG, e.getMessage()!=null?e.getMessage():"Unknown Error", e);
        }
    }

    @Override protected void showInterstitial() {
        // Shows only an ad that has loaded; onInterstitialShown is reported right after show()
        // returns.
        if (adClientInterstitial != null && adClientInterstitial.isAdLoaded()) {
            adClientInterstitial.show();
            customEventInterstitialListener.onInterstitialShown();
        }
        else {
            // Reached when nothing was built, the ad has not loaded yet, or onInvalidate has
            // cleared it.
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
        }
    }

    @Override protected void onInvalidate() {
        if (adClientInterstitial != null) {
            adClientInterstitial.destroy();
            // Nulled so a later showInterstitial reports NO_FILL.
            adClientInterstitial = null;
        }
    }

    public AdClientInterstitial buildAdClientSdkInterstitial(Context context, String adSpaceId,String adServerUrl){
        AdClientInterstitial adClientInterstitial = new AdClientInterstitial(context);
        HashMap<ParamsType,Object> configuration = new HashMap<ParamsType,Object>();
        configuration.put(ParamsType.KEY, adSpaceId);
        configuration.put(ParamsType.ADTYPE, AdType.INTERSTITIAL.toString());
        configuration.put(ParamsType.AD_SERVER_URL, adServerUrl);
        configuration.put(ParamsType.REFRESH_INTERVAL, 0);
        adClientInterstitial.setConfiguration(configuration);
        adClientInterstitial.setTag("MoPubMediation");
        return adClientInterstitial;
    }

    private boolean extrasAreValid(Map<String, String> serverExtras) {
        final String adunit = serverExtras.get(ADSPACE_ID_KEY);
        final String adServerUrl = serverExtras.get(ADSERVER_URL_KEY);
        return (adunit != null && adunit.length() > 0) && (adServerUrl != null && adServerUrl.length() > 0);
    }

    /**
     * Load success is reported from onLoadingAd instead.
     */
    @Override public void onReceivedAd(AbstractAdClientView view) {}

    @Override public void onFailedToReceiveAd(AbstractAdClientView view) {
        customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.SERVER_ERROR);
    }

    @Override public void onLoadingAd(AbstractAdClientView view, String s) {
        // A loading callback before the ad is ready reports nothing; once isAdLoaded is true,
        // MoPub is told the interstitial is loaded.
        if (adClientInterstitial != null && adClientInterstitial.isAdLoaded()) {
            customEventInterstitialListener.onInterstitialLoaded();
        }
    }

    @Override public void onShowAdScreen(AbstractAdClientView view) {
        // Opening the ad screen counts as a click.
        customEventInterstitialListener.onInterstitialClicked();
    }

    @Override public void onClosedAd(AbstractAdClientView view) {
        // Closing the ad is reported as a dismissal.
        customEventInterstitialListener.onInterstitialDismissed();
    }
}
