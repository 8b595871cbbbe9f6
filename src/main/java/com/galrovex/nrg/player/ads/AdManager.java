/*
 * Coordinates ad display across several providers held in a static list. initAsync builds that
 * list once on a pool thread, after loading placement and delay settings; until then the
 * initialized flag keeps showAd, canShowAd and preloadAds from doing any work. showAd filters a
 * request by placement, pro license and delay, then either starts AdActivity or picks a provider
 * by weighted random choice over provider ratios and passes it to loadAd. loadAd attaches a
 * listener whose failure callbacks move on to providers this request has not tried yet. All of
 * this state is static and shared between the UI and pool threads.
 */
package com.galrovex.nrg.player.ads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.display.AdsDelayManager;
import com.galrovex.nrg.player.ads.display.AdsRequestParams;
import com.galrovex.nrg.player.ads.display.provider.AdsProvider;
import com.galrovex.nrg.player.ads.display.provider.admob.AdmobProvider;
import com.galrovex.nrg.player.ads.display.provider.facebook.FacebookProvider;
import com.galrovex.nrg.player.ads.display.provider.offline.RemoveAdScreen;
import com.galrovex.nrg.player.ads.ratio.AdsRatioChecker;
import com.galrovex.nrg.player.ads.ui.AdActivity;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.license.License;
import com.galrovex.nrg.player.utils.Logger;
import com.galrovex.nrg.player.utils.ui.dialog.SpinnerDialog;
import com.galrovex.nrg.skins.network.ConnectionChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class AdManager {

    /**
     * Guards the body of the init task, and the flag is checked again after locking, so two queued
     * init runs cannot both build the provider list.
     */
    private static Lock initLock = new ReentrantLock();

    /**
     * Built in initAsync in a fixed order: Admob above API 9, Facebook above API 15, then the
     * remove-ad screen last. The weighted pick and findAvailableProvider both scan it front to
     * back, so this order matters.
     */
    static List<AdsProvider> adProviders;
    private static boolean initialized;
    private static Random random = new Random();
    /**
     * Five-thread pool shared by the init task and by preload work.
     */
    static ExecutorService executor = Executors.newFixedThreadPool(5);

    /**
     * The remove-ad screen provider, which is also the last entry in adProviders; showAd and
     * onAdUnavailable load it directly in special cases.
     */
    static RemoveAdScreen fallbackProvider;
    /**
     * Set while a preload pass runs on the executor, so that another preloadAds call returns
     * early.
     */
    static boolean adInProgress;

    public static View getAdView() {
        return null;
    }

    /**
     * The loop checks no provider, so the method returns false both before and after init.
     */
    public static boolean hasAds() {
        if (!initialized) return false;
        for (AdsProvider provider : adProviders) {
        }
        return false;
    }

    /**
     * Returns false before init; after init the answer depends only on the delay rules, checked
     * for a default request.
     */
    public static boolean canShowAd(Context ctxt) {
        if (!initialized) return false;
        return AdsDelayManager.canShowAd(ctxt, new AdsRequestParams());
    }

    /**
     * The early check keeps work off the pool once init is done; a call made while a task is still
     * pending queues another, and the recheck under the lock turns that one into a no-op.
     */
    public static void initAsync(final android.content.Context context) {
        if (initialized) return;

        executor.execute(new Runnable() {
            public final void run() {
                initLock.lock();
                try {
                    if (!initialized) {
                        // Settings load before the providers are built, and initialized is set
                        // last, once the list is complete. If an exception is thrown anywhere
                        // above, the flag stays false, so the next initAsync call tries again.
                        AdPlacements.load(context);
                        AdsDelayManager.load(context);

                        adProviders = new ArrayList<>();
                        if (9 < Build.VERSION.SDK_INT) {
                            adProviders.add(new AdmobProvider(context));
                        }
                        if (15 < Build.VERSION.SDK_INT) {
                            adProviders.add(new FacebookProvider(context));
                        }
                        fallbackProvider = new RemoveAdScreen(context);
                        adProviders.add(fallbackProvider);
                        AdsRatioChecker.checkInBackground(context, adProviders);
                        initialized = true;
                    }
                } catch (Exception e) {
                    Logger.errorWithThrowable("AdsUtils", "Exception", e);
                } finally {
                    initLock.unlock();
                }
            }
        });
    }

    /**
     * Returns false when the request is dropped because init has not run, the placement is
     * disabled or the delay has not passed. Each of these branches calls finishIfNeeded so a
     * waiting caller activity can still finish. A pro license also skips the ad, but returns true.
     */
    public static final boolean showAd(Context ctxt, Activity activity, boolean stopPlayer,
            boolean exit, int placementName) {
        boolean result = true;

        AdsRequestParams activityParams = new AdsRequestParams(placementName, activity,
                stopPlayer, exit);
        if (!initialized || !AdPlacements.isEnabled(placementName)) {
            activityParams.finishIfNeeded();
            result = false;

        } else if (License.isProUnlocked()) {
            activityParams.finishIfNeeded();

        } else if (!AdsDelayManager.canShowAd(ctxt, activityParams)) {
            activityParams.finishIfNeeded();
            result = false;

        } else {
            // When useAdProviders is false, AdActivity handles display on its own; otherwise a
            // provider is chosen here.
            boolean showDialog = NrgApplication.useAdProviders();

            if (!showDialog) {
                startAdActivity(ctxt, activityParams);
            } else {
                int ratioSum = 0;
                for (AdsProvider provider : adProviders) {
                    ratioSum += provider.getRatio();
                }

                // Draws rand from the range 0 up to ratioSum, excluding ratioSum; the guard keeps
                // nextInt from throwing when every ratio is zero or negative, and rand is then 0.
                int rand = random.nextInt(ratioSum <= 0 ? 1 : ratioSum);

                // Without a host activity, the request goes to AdActivity instead of to a
                // provider.
                if (activityParams.activity == null) {
                    startAdActivity(ctxt, activityParams);
                } else {
                    // The flag starts true only when there is no connection. In that case each
                    // listed path is probed for an su file, and the flag stays true only if none
                    // is found. So the remove-ad branch runs when the device is offline and no su
                    // file exists; all other cases take the weighted pick.
                    boolean isRooted = !ConnectionChecker.isConnected(ctxt);
                    if (isRooted) {
                        // look for an su binary in the usual places
                        final String[] places = new String[]{"/sbin/", "/system/bin/", "/system/xbin/",
                                "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/",
                                "/data/local/"};
                        boolean suFound = false;
                        for (String place : places) {
                            if (new File(place + "su").exists()) {
                                suFound = true;
                                break;
                            }
                        }

                        isRooted = !suFound;
                    }

                    if (isRooted) {
                        // The remove-ad screen shows only after its own delay has passed;
                        // otherwise the request just finishes.
                        if (AdsDelayManager.canShowAfterRemoveDelay(ctxt)) {
                            loadAd(fallbackProvider, ctxt, activityParams);
                        } else {
                            activityParams.finishIfNeeded();
                        }
                    } else {
                        AdsProvider providerToShow = null;

                        // weighted random pick by provider ratio
                        int sum = 0;
                        // Example: ratios 60, 30 and 10 give ratioSum 100. With rand 75 the first
                        // provider is skipped because 75 is not below 60, and the second is taken
                        // because 75 is below 90, provided it is available. An unavailable
                        // provider whose range holds rand is passed over, and any later provider
                        // qualifies, since rand stays below the growing sum.
                        for (AdsProvider provider : adProviders) {
                            sum += provider.getRatio();
                            if (rand < sum && isProviderAvailable(ctxt, provider)) {
                                providerToShow = provider;
                                break;
                            }
                        }

                        // When no provider qualifies, nothing loads, the request finishes and
                        // result stays true.
                        if (providerToShow != null) {
                            loadAd(providerToShow, ctxt, activityParams);
                        } else {
                            activityParams.finishIfNeeded();
                        }

                        return result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * isDestroyed exists only from API 17, so older versions rely on isFinishing alone; the
     * version test covers the TargetApi annotation.
     */
    @TargetApi(17)
    protected static boolean isActivityAlive(Activity activity) {
        if (activity.isFinishing()) return false;
        if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) return false;
        return true;
    }

    /**
     * Drops the runnable if the activity is already finishing or destroyed when it would be
     * posted.
     */
    private static void runOnUiThreadIfAlive(Activity activity, Runnable runnable) {
        if (isActivityAlive(activity)) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * After a 500 ms delay on the decor view, shows a spinner. On the pool it then posts a preload
     * of each available provider to the UI thread, followed by the spinner dismissal, so the
     * dismissal runs after those preloads. adInProgress is set only inside the pool task, so calls
     * made during the delay are not blocked by it.
     */
    public static void preloadAds(final Activity activity) {
        if (adInProgress) return;
        if (License.isProUnlocked()) return;
        if (!initialized) return;
        if (adProviders == null) return;
        if (!isActivityAlive(activity)) return;

        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            public final void run() {
                // Checked again because the activity may have closed during the delay.
                if (!isActivityAlive(activity)) return;

                final SpinnerDialog spinner = new SpinnerDialog(activity, R.string.advertising);
                spinner.show2();

                executor.execute(new Runnable() {
                    public final void run() {
                        adInProgress = true;
                        for (final AdsProvider provider : adProviders) {
                            if (isProviderAvailable(activity, provider)) {
                                runOnUiThreadIfAlive(activity, new Runnable() {
                                    public final void run() {
                                        try {
                                            // Runs on the UI thread; if one provider throws, the
                                            // error is logged and the other posted preloads still
                                            // run.
                                            provider.preload();
                                        } catch (Exception e) {
                                            Logger.error("AdsUtils", "Fail preloadAds ads " + provider.getProviderName());
                                        }
                                    }
                                });
                            }
                        }

                        runOnUiThreadIfAlive(activity, new Runnable() {
                            public final void run() {
                                spinner.dismissDialog();
                            }
                        });
                        adInProgress = false;
                    }
                });
            }
        }, 500);
    }

    /**
     * Records the provider name on the request before showing, so findAvailableProvider skips that
     * provider in the failure paths below.
     */
    static void loadAd(final AdsProvider provider, final Context context, final AdsRequestParams params) {
        params.addPlacement(provider.getProviderName());
        long time = System.currentTimeMillis();

        provider.show(params, new AdsProvider.AdListener2() {
            // Set when the user leaves the app through the ad, so onAdClosed does not log a close
            // event.
            public boolean clicked;

            // Tries the next untried provider, or finishes the request when none is left.
            public final void onAdFailedToLoad() {
                AdManager.showAdWithFallback(context, params);
            }

            // Any untried provider other than the remove-ad screen is loaded next. The remove-ad
            // screen itself loads only when isLoadingRateLimited is true; in every other case the
            // request finishes.
            public final void onAdUnavailable() {
                AdsProvider providerToShow = AdManager.findAvailableProvider(context, params);

                if (providerToShow != null) {
                    if (!providerToShow.equals(fallbackProvider)) {
                        AdManager.loadAd(providerToShow, context, params);
                        return;
                    }

                    if (AdsDelayManager.isLoadingRateLimited(context)) {
                        AdManager.loadAd(fallbackProvider, context, params);
                        return;
                    }
                }

                params.finishIfNeeded();
            }

            // Stores the show time and clears the last loading attempt in one synchronous commit,
            // so delay checks read the new values straight away. Shows of the remove-ad screen are
            // not reported as displayed ads.
            public final void onAdOpened() {
                Context ctxt = context;
                long time = System.currentTimeMillis();
                PreferenceManager.getDefaultSharedPreferences(ctxt)
                        .edit().putLong("last ad show", time).remove("last loading attempt time").commit();

                final String providerName = provider.getProviderName();
                final int adType = params.adType;
                if (!"remove_ad_screen".equals(providerName)) {
                    com.a.a.a.a_2.c().a(new com.a.a.a.k("Display ads").a("provider", providerName));
                    final String placementName = AdPlacements.nameOf(adType);

                    new HashMap<String, String>() {{
                            this.put("provider", providerName);
                            this.put("placement", placementName);
                        }};
                    Analytics.resume();
                }

                // Dismissible requests send this broadcast here, and onAdClosed sends the matching
                // resume broadcast.
                if (params.dismissible) {
                    ctxt.sendBroadcast(new Intent("pause to resume"));
                }
            }

            public final void onAdLeftApplication() {
                this.clicked = true;
                Object[] placementName = new Object[]{AdPlacements.nameOf(params.adType)};
                String.format("Show at %1$s", placementName);
                Analytics.logEvent("click");
            }

            // finishIfNeeded runs before the event logging, so the request is finished even if
            // logging fails; a close that follows a click is not logged as a close.
            public final void onAdClosed() {
                if (params.dismissible) {
                    context.sendBroadcast(new Intent("resume if pause"));
                }

                params.finishIfNeeded();
                if (!this.clicked) {
                    String providerName = provider.getProviderName();
                    final int adType = params.adType;
                    if (!"remove_ad_screen".equals(providerName)) {
                        final String placementName = AdPlacements.nameOf(adType);
                        String.format("Show at %1$s", placementName);
                        Analytics.logEvent("close");
                    }
                }

            }
        });
    }

    /**
     * Used after a load failure. It does the same untried-provider search as onAdUnavailable, but
     * has no special case for the remove-ad screen.
     */
    protected static void showAdWithFallback(Context ctxt, AdsRequestParams params) {
        AdsProvider providerToShow = findAvailableProvider(ctxt, params);
        if (providerToShow == null) {
            params.finishIfNeeded();
        } else {
            loadAd(providerToShow, ctxt, params);
        }
    }

    /**
     * Returns the first provider in list order that this request has not tried and that passes
     * isProviderAvailable, or null if there is none.
     */
    static AdsProvider findAvailableProvider(Context ctxt, AdsRequestParams params) {
        for (AdsProvider provider : adProviders) {
            if (params.hasPlacement(provider.getProviderName())) continue;
            if (isProviderAvailable(ctxt, provider)) return provider;
        }
        return null;
    }

    /**
     * Priority is treated as the minimum SDK level. Reward-based providers pass when offline and
     * when their ratio is zero or less; other providers need both a connection and a positive
     * ratio. Example: a provider that is not reward-based, has ratio 0 and is online is rejected.
     */
    static boolean isProviderAvailable(Context ctxt, AdsProvider provider) {
        if (Build.VERSION.SDK_INT < provider.getPriority()) return false;
        if (!ConnectionChecker.isConnected(ctxt) && !provider.isRewardBased()) return false;
        if (provider.getRatio() <= 0 && !provider.isRewardBased()) return false;
        return true;
    }

    /**
     * NEW_TASK lets this start from a context that may not be an activity, and NO_HISTORY keeps
     * the ad screen off the back stack.
     */
    private static void startAdActivity(Context ctxt, AdsRequestParams params) {
        Intent adActivity = new Intent(ctxt, AdActivity.class);

        adActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        adActivity.putExtra("stop music", params.dismissible);
        adActivity.putExtra("placement", params.adType);
        ctxt.startActivity(adActivity);
    }

    public static void onPause() {
    }

    public static void onResume() {
    }
}
