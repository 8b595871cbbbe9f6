/*
 * Adapts the Smaato SDK to this SDK's adapter contract. The constructor reads publisher and
 * adspace ids and an interstitial kind from a JSON response. getProvidedView builds a sized,
 * centered Smaato banner, and getProvidedInterstitial hands off to one of the InterstitialType
 * constants. Each builder has two paths, chosen by the inherited isCustomLibraryLoaded flag: one
 * constructs Smaato classes directly with the SDK's own Smaato listener classes, the other loads
 * them by name through CustomLibraryLoader and wires dynamic Proxy listeners that forward events
 * to an AdEventDelegate. Each built ad starts loading with asyncLoadNewBanner before its wrapper
 * is returned, and smaatoMappings is filled only inside getProvidedView.
 */
package com.nordenor.android.sdk.networks.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.nordenor.android.sdk.loader.CustomLibraryLoader;
import com.nordenor.android.sdk.listeners.AdEventDelegate;
import com.nordenor.android.sdk.listeners.SmaatoAlertBannerStateListener;
import com.nordenor.android.sdk.listeners.SmaatoBannerListener;
import com.nordenor.android.sdk.listeners.SmaatoInterstitialListener;
import com.nordenor.android.sdk.listeners.SmaatoVideoListener;
import com.nordenor.android.sdk.type.AdNetworkName;
import com.nordenor.android.sdk.type.AdNetworkParamKeys;
import com.nordenor.android.sdk.type.AdType;
import com.nordenor.android.sdk.type.ParamsType;
import com.nordenor.android.sdk.util.AdClientLog;
import com.nordenor.android.sdk.view.AbstractAdClientView;
import com.nordenor.android.sdk.view.AdClientBannerView;
import com.nordenor.android.sdk.view.AdClientInterstitialView;
import com.smaato.soma.AdDimension;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.AlertBanner;
import com.smaato.soma.AlertBannerStateListener;
import com.smaato.soma.BannerStateListener;
import com.smaato.soma.BannerView;
import com.smaato.soma.CrashReportTemplate;
import com.smaato.soma.FullScreenBanner;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.ToasterBanner;
import com.smaato.soma.bannerutilities.constant.BannerStatus;
import com.smaato.soma.exception.UnknownStringGenderValue;
import com.smaato.soma.internal.requests.settings.UserSettings;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;
import com.smaato.soma.video.VASTAdListener;
import com.smaato.soma.video.Video;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one network configuration: the ids and interstitial kind are fixed at
 * construction, while the size map is refilled on every banner request.
 */
public class SmaatoSupport extends AdNetworkAdapter {
	private static final String TAG = SmaatoSupport.class.getSimpleName();
	/**
	 * Reads an optional string parameter and returns fallback when name is absent from the
	 * response; the constructor uses it so a missing interstitial type defaults to INTERSTITIAL.
	 */
	protected static String optAdNetworkParameter(JSONObject jsonResponse, String name, String fallback) throws JSONException {
		return jsonResponse.optString(name, fallback);
	}

	/**
	 * Resolves the banner background from the VIEW_BACKGROUND param. If the key is absent, the
	 * result is Color.BLACK. A non-Integer value (ClassCastException) or a null map
	 * (NullPointerException) throws inside the try, is swallowed, and also yields Color.BLACK.
	 */
	private static int getBackgroundColor(Map<ParamsType, Object> paramsMap) {
		Integer bgColor = null;
		try {
			bgColor = (Integer) paramsMap.get(ParamsType.VIEW_BACKGROUND);
		} catch (Exception e) {
		}
		return bgColor != null ? bgColor : Color.BLACK;
	}

	/**
	 * Applies each publisher-supplied custom parameter to the banner. Keys and values become
	 * strings through toString, so a null key or value throws inside process. Each entry goes
	 * through its own CrashReportTemplate execute call, so whatever handling that template gives a
	 * failure applies per entry.
	 */
	private static void setCustomParams(final BannerView banner, Map<?, ?> customParamMap) {
		for (Map.Entry<?, ?> entry : customParamMap.entrySet()) {
			new CrashReportTemplate<Void>() {
				@Override
				public Void process() throws Exception {
					// Values arrive in their toString form; for example an Integer 30 under "age"
					// reaches setCustomParam as "30" and is parsed back to 30.
					setCustomParam(banner, entry.getKey().toString(), entry.getValue().toString());
					return null;
				}
			}.execute();
		}

	}

	/**
	 * Maps one parameter name, matched case-insensitively, onto a BannerView or UserSettings
	 * setter; unknown names are ignored. Malformed values throw: a non-numeric age raises
	 * NumberFormatException, as do bad latitude or longitude from Double.parseDouble. Booleans
	 * never throw, since anything other than "true" in any case becomes false.
	 */
	private static void setCustomParam(final BannerView banner, String name, String value) throws UnknownStringGenderValue {
		// The value is expected without a leading hash, e.g. "FF0000" becomes "#FF0000" and parses
		// to opaque red. A value that already starts with '#' becomes "##..." and Color.parseColor
		// rejects it with IllegalArgumentException.
		if (name.equalsIgnoreCase("backgroundColor")) {
			banner.setBackgroundColor(Color.parseColor("#" + value));
		} else if (name.equalsIgnoreCase("locationUpdateEnabled")) {
			banner.setLocationUpdateEnabled(Boolean.parseBoolean(value));
		} else if (name.equalsIgnoreCase("keywordList")) {
			banner.getUserSettings().setKeywordList(value);
		} else if (name.equalsIgnoreCase("searchQuery")) {
			banner.getUserSettings().setSearchQuery(value);
		} else if (name.equalsIgnoreCase("age")) {
			banner.getUserSettings().setAge(Integer.parseInt(value));
		} else if (name.equalsIgnoreCase("gender")) {
			// The gender string is converted by the SDK's Gender.getValueForString, which declares
			// UnknownStringGenderValue; that is why this method declares it too.
			banner.getUserSettings().setUserGender(UserSettings.Gender.getValueForString(value));
		} else if (name.equalsIgnoreCase("region")) {
			banner.getUserSettings().setRegion(value);
		} else if (name.equalsIgnoreCase("city")) {
			banner.getUserSettings().setCity(value);
		} else if (name.equalsIgnoreCase("latitude")) {
			banner.getUserSettings().setLatitude(Double.parseDouble(value));
		} else if (name.equalsIgnoreCase("longitude")) {
			banner.getUserSettings().setLongitude(Double.parseDouble(value));
		} else if (name.equalsIgnoreCase("userProfileEnabled")) {
			banner.getUserSettings().setuserProfileEnabled(Boolean.parseBoolean(value));
		}
	}


	/**
	 * Smaato publisher id, parsed once at construction and passed unchanged to every banner and
	 * interstitial this instance builds.
	 */
	private final int publisherId;
	/**
	 * Adspace id, parsed once like publisherId and sent with it on each ad request.
	 */
	private final int adspaseId;
	/**
	 * Interstitial kind taken from SMAATO_INTERSTITIAL_TYPE; it selects which constant's
	 * createInterstitial runs in getProvidedInterstitial.
	 */
	private InterstitialType interstitialType;
	/**
	 * One constant per Smaato full-screen format, each acting as a factory. Its createInterstitial
	 * builds the ad, attaches listeners, sets the ids, starts loading and wraps the result. The
	 * JSON value must equal a constant name exactly, since the constructor resolves it with
	 * valueOf.
	 */
	public static enum InterstitialType {
		/**
		 * Standard Smaato interstitial. Its wrapper overrides show() to call Interstitial.show, so
		 * display waits until the caller asks for it after the ready event.
		 */
		INTERSTITIAL {
			@Override
			public AdClientInterstitialView createInterstitial(final Activity activity, final AbstractAdClientView adClientView, int publisherId, int adSpaseId, boolean isCustomDexLoaded) throws Exception {
				AdClientInterstitialView interstitialView = null;
				// The custom-library path resolves each Smaato class by name through
				// CustomLibraryLoader and builds it through its Activity constructor, so
				// construction goes through whatever class that loader returns.
				if(isCustomDexLoaded) {
					Class interstitialClass = CustomLibraryLoader.getInstance().loadClass(activity, "com.smaato.soma.interstitial.Interstitial");
					Constructor interstitialClassConstructor = interstitialClass.getConstructor(Activity.class);
					final Interstitial interstitial = (Interstitial) interstitialClassConstructor.newInstance(activity);

					Class interstitialAdListenerClass = CustomLibraryLoader.getInstance().loadClass(activity, "com.smaato.soma.interstitial.InterstitialAdListener");
					// A dynamic proxy implements the loaded InterstitialAdListener. Every listener
					// call reaches invoke, which matches on the method name alone and forwards
					// ready, show, landing-page and load-failure events to the delegate; other
					// methods do nothing and return null.
					InterstitialAdListener interstitialAdListener = (InterstitialAdListener) Proxy.newProxyInstance(interstitialAdListenerClass.getClassLoader(),
							new Class[] {interstitialAdListenerClass}, new InvocationHandler() {
						// The delegate is a field of the handler, so all events of this one
						// interstitial go through a single AdEventDelegate tagged SMAATO.
						AdEventDelegate delegate = new AdEventDelegate(AdNetworkName.SMAATO) {
						};

						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							if (method.getName().equals("onReadyToShow")) {
								delegate.onAdReady(adClientView, true);
							} else if (method.getName().equals("onWillShow")) {
								delegate.onAdShown(adClientView);
							} else if (method.getName().equals("onWillOpenLandingPage")) {
								delegate.onAdClicked(adClientView);
							} else if (method.getName().equals("onFailedToLoadAd")) {
								delegate.onAdFailedToLoad(adClientView);
							}
							return null;
						}
					});

					// The listener and ids are set before asyncLoadNewBanner, so the load request
					// carries the ids and its callbacks already have a receiver.
					interstitial.setInterstitialAdListener(interstitialAdListener);
					interstitial.getAdSettings().setPublisherId(publisherId);
					interstitial.getAdSettings().setAdspaceId(adSpaseId);
					interstitial.asyncLoadNewBanner();
					interstitialView = new AdClientInterstitialView(interstitial) {
						@Override
						public void show() {
							interstitial.show();
						}
					};
				} else {
					// Create Interstitial Ad.
					final Interstitial interstitial = new Interstitial(activity);
					// Direct path: the SDK's SmaatoInterstitialListener receives the callbacks
					// instead of a proxy.
					interstitial.setInterstitialAdListener(new SmaatoInterstitialListener(adClientView));
					interstitial.getAdSettings().setPublisherId(publisherId);
					interstitial.getAdSettings().setAdspaceId(adSpaseId);

					// Start loading the ad now so that it is ready by the time
					// the user is
					// ready to see it
					interstitial.asyncLoadNewBanner();

					interstitialView = new AdClientInterstitialView(interstitial) {
						@Override
						public void show() {
							interstitial.show();
						}
					};
				}

				return interstitialView;
			}
		},
		/**
		 * Alert banner built through a Context constructor, with ids set by its direct setters.
		 * Its wrapper keeps the base show() of AdClientInterstitialView.
		 */
		ALERT_BANNER {
			@Override
			public AdClientInterstitialView createInterstitial(Activity activity, final AbstractAdClientView adClientView, int publisherId, int adSpasetId, boolean isCustomDexLoaded) throws Exception {
				AdClientInterstitialView interstitialView = null;
				if(isCustomDexLoaded) {
					Class alertBannerClass = CustomLibraryLoader.getInstance().loadClass(activity, "com.smaato.soma.AlertBanner");
					Constructor alertBannerClassConstructor = alertBannerClass.getConstructor(Context.class);
					final AlertBanner alertBanner = (AlertBanner) alertBannerClassConstructor.newInstance(activity);
					alertBanner.setPublisherId(publisherId);
					alertBanner.setAdSpaceId(adSpasetId);

					// This local delegate is captured by both proxies below, so load results and
					// show or click events of this alert banner reach the same AdEventDelegate.
					AdEventDelegate delegate = new AdEventDelegate(AdNetworkName.SMAATO) {
					};

					Class adListenerInterfaceClass = CustomLibraryLoader.getInstance().loadClass(activity, "com.smaato.soma.AdListenerInterface");
					AdListenerInterface adListenerInterface = (AdListenerInterface) Proxy.newProxyInstance(adListenerInterfaceClass.getClassLoader(),
							new Class[] {adListenerInterfaceClass}, new InvocationHandler() {

								@Override
								public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
									// onReceiveAd is expected to carry the received banner as its
									// second argument; calls with fewer than two arguments, or
									// another type there, are ignored. An ERROR status reports the
									// error code's string form, ": " and the message; any other
									// status counts as ready.
									if (method.getName().equals("onReceiveAd")) {
										// process event onReceiveAd
										if (args != null && args.length > 1 && args[1] instanceof ReceivedBannerInterface) {
											ReceivedBannerInterface receivedBanner = (ReceivedBannerInterface) args[1];
											if (receivedBanner.getStatus() == BannerStatus.ERROR) {
												delegate.onAdFailed(adClientView, receivedBanner.getErrorCode() + ": " + receivedBanner.getErrorMessage());
											} else {
												delegate.onAdReady(adClientView, true);
											}
										}
									}
									return null;
								}
							});
					alertBanner.addAdListener(adListenerInterface);

					// A second proxy implements AlertBannerStateListener. Showing the banner
					// becomes onAdShown, leaving the activity counts as a click, and cancelling
					// the alert reports nothing.
					Class alertBannerStateListenerClass = CustomLibraryLoader.getInstance().loadClass(activity, "com.smaato.soma.AlertBannerStateListener");
					AlertBannerStateListener alertBannerStateListener = (AlertBannerStateListener) Proxy.newProxyInstance(alertBannerStateListenerClass.getClassLoader(),
							new Class[] {alertBannerStateListenerClass}, new InvocationHandler() {

								@Override
								public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
									if (method.getName().equals("onWillShowBanner")) {
										delegate.onAdShown(adClientView);
									} else if (method.getName().equals("onWillLeaveActivity")) {
										delegate.onAdClicked(adClientView);
									} else if (method.getName().equals("onWillCancelAlert")) {
										//nothing
									}

									return null;
								}

							});

					alertBanner.setAlertBannerStateListener(alertBannerStateListener);

					// Start loading the ad now so that it is ready by the time
					// the user is
					// ready to see it
					alertBanner.asyncLoadNewBanner();

					// Plain AdClientInterstitialView with no show() override, unlike INTERSTITIAL
					// and VIDEO.
					interstitialView = new AdClientInterstitialView(alertBanner);
				} else {
					// Direct path: SmaatoBannerListener handles load results and
					// SmaatoAlertBannerStateListener handles the alert state.
					final AlertBanner alertBanner = new AlertBanner(activity);
					alertBanner.setPublisherId(publisherId);
					alertBanner.setAdSpaceId(adSpasetId);
					alertBanner.addAdListener(new SmaatoBannerListener(adClientView));
					alertBanner.setAlertBannerStateListener(new SmaatoAlertBannerStateListener(adClientView));
					alertBanner.asyncLoadNewBanner();
					interstitialView = new AdClientInterstitialView(alertBanner);
				}

				return interstitialView;
			}
		},
		/**
		 * Full-screen banner wired like ALERT_BANNER, with one difference in the custom-library
		 * path: a non-error onReceiveAd reports onAdShown rather than onAdReady.
		 */
		FULL_SCREEN_BANNER {
			@Override
			public AdClientInterstitialView createInterstitial(Activity activity, final AbstractAdClientView adClientView, int publisherId, int adSpasetId, boolean isCustomDexLoaded) throws Exception {
				AdClientInterstitialView interstitialView = null;
				if(isCustomDexLoaded) {
					Class fullScreenBannerClass = CustomLibraryLoader.getInstance().loadClass(activity, "com.smaato.soma.FullScreenBanner");
					Constructor fullScreenBannerClassConstructor = fullScreenBannerClass.getConstructor(Context.class);
					final FullScreenBanner fullScreenBanner = (FullScreenBanner) fullScreenBannerClassConstructor.newInstance(activity);
					fullScreenBanner.setPublisherId(publisherId);
					fullScreenBanner.setAdSpaceId(adSpasetId);
					AdEventDelegate delegate = new AdEventDelegate(AdNetworkName.SMAATO) {
					};

					Class adListenerInterfaceClass = CustomLibraryLoader.getInstance().loadClass(activity, "com.smaato.soma.AdListenerInterface");
					AdListenerInterface adListenerInterface = (AdListenerInterface) Proxy.newProxyInstance(adListenerInterfaceClass.getClassLoader(),
							new Class[] {adListenerInterfaceClass}, new InvocationHandler() {

								@Override
								public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
									if (method.getName().equals("onReceiveAd")) {
										// process event onReceiveAd
										if (args != null && args.length > 1 && args[1] instanceof ReceivedBannerInterface) {
											ReceivedBannerInterface receivedBanner = (ReceivedBannerInterface) args[1];
											if (receivedBanner.getStatus() == BannerStatus.ERROR) {
												delegate.onAdFailed(adClientView, receivedBanner.getErrorCode() + ": " + receivedBanner.getErrorMessage());
											} else {
												delegate.onAdShown(adClientView);
											}
										}
									}
									return null;
								}
							});
					fullScreenBanner.addAdListener(adListenerInterface);

					// FullScreenBanner accepts the same AlertBannerStateListener type as
					// AlertBanner, so this proxy repeats the alert banner's show and click
					// mapping.
					Class alertBannerStateListenerClass = CustomLibraryLoader.getInstance().loadClass(activity, "com.smaato.soma.AlertBannerStateListener");
					AlertBannerStateListener alertBannerStateListener = (AlertBannerStateListener) Proxy.newProxyInstance(alertBannerStateListenerClass.getClassLoader(),
							new Class[] {alertBannerStateListenerClass}, new InvocationHandler() {

						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							if (method.getName().equals("onWillShowBanner")) {
								delegate.onAdShown(adClientView);
							} else if (method.getName().equals("onWillLeaveActivity")) {
								delegate.onAdClicked(adClientView);
							} else if (method.getName().equals("onWillCancelAlert")) {
								//nothing
							}

							return null;
						}

					});
					fullScreenBanner.setAlertBannerStateListener(alertBannerStateListener);
					fullScreenBanner.asyncLoadNewBanner();
					interstitialView = new AdClientInterstitialView(fullScreenBanner);
				} else {
					final FullScreenBanner fullScreenBanner = new FullScreenBanner(activity);
					fullScreenBanner.setPublisherId(publisherId);
					fullScreenBanner.setAdSpaceId(adSpasetId);
					fullScreenBanner.addAdListener(new SmaatoBannerListener(adClientView));
					fullScreenBanner.setAlertBannerStateListener(new SmaatoAlertBannerStateListener(adClientView));
					fullScreenBanner.asyncLoadNewBanner();
					interstitialView = new AdClientInterstitialView(fullScreenBanner);
				}

				return interstitialView;
			}
		},
		/**
		 * Toaster banner attached to the activity's content view, found with android.R.id.content.
		 * Its ids go through getAdSettings instead of the direct setters the alert and full-screen
		 * banners use.
		 */
		TOASTER_BANNER {
			@Override
			public AdClientInterstitialView createInterstitial(final Activity activity, final AbstractAdClientView adClientView, int publisherId, int adSpasetId, boolean isCustomDexLoaded) throws Exception {
				AdClientInterstitialView interstitialView = null;
				if (isCustomDexLoaded) {
					Class toasterBannerClass = CustomLibraryLoader.getInstance().loadClass(activity, "com.smaato.soma.ToasterBanner");
					Constructor toasterBannerClassConstructor = toasterBannerClass.getConstructor(Context.class, View.class);
					// The constructor is looked up as (Context, View), so the content root is
					// passed as the second argument alongside the activity.
					final ToasterBanner toasterBanner = (ToasterBanner) toasterBannerClassConstructor.newInstance(activity, activity.findViewById(android.R.id.content));
					toasterBanner.getAdSettings().setPublisherId(publisherId);
					toasterBanner.getAdSettings().setAdspaceId(adSpasetId);

					AdEventDelegate delegate = new AdEventDelegate(AdNetworkName.SMAATO) {
					};

					Class adListenerInterfaceClass = CustomLibraryLoader.getInstance().loadClass(activity, "com.smaato.soma.AdListenerInterface");
					AdListenerInterface adListenerInterface = (AdListenerInterface) Proxy.newProxyInstance(adListenerInterfaceClass.getClassLoader(),
							new Class[] {adListenerInterfaceClass}, new InvocationHandler() {

						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							if (method.getName().equals("onReceiveAd")) {
								// process event onReceiveAd
								if (args != null && args.length > 1 && args[1] instanceof ReceivedBannerInterface) {
									ReceivedBannerInterface receivedBanner = (ReceivedBannerInterface) args[1];
									if (receivedBanner.getStatus() == BannerStatus.ERROR) {
										delegate.onAdFailed(adClientView, receivedBanner.getErrorCode() + ": " + receivedBanner.getErrorMessage());
									} else {
										delegate.onAdShown(adClientView);
									}
								}
							}
							return null;
						}
					});
					toasterBanner.addAdListener(adListenerInterface);

					// Here clicks come from BannerStateListener, not AlertBannerStateListener:
					// onWillOpenLandingPage becomes onAdClicked, and closing the landing page
					// reports nothing.
					Class bannerStateListenerClass = CustomLibraryLoader.getInstance().loadClass(activity, "com.smaato.soma.BannerStateListener");
					BannerStateListener bannerStateListener = (BannerStateListener) Proxy.newProxyInstance(bannerStateListenerClass.getClassLoader(),
							new Class[] {bannerStateListenerClass}, new InvocationHandler() {

						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							if (method.getName().equals("onWillOpenLandingPage")) {
								delegate.onAdClicked(adClientView);
							} else if (method.getName().equals("onWillCloseLandingPage")) {
								//nothing
							}

							return null;
						}

					});
					toasterBanner.setBannerStateListener(bannerStateListener);

					// Start loading the ad now so that it is ready by the time
					// the user is
					// ready to see it
					toasterBanner.asyncLoadNewBanner();
					interstitialView = new AdClientInterstitialView(toasterBanner);

				} else {
					final ToasterBanner toasterBanner = new ToasterBanner(activity, activity.findViewById(android.R.id.content));
					// A single SmaatoBannerListener is registered both as ad listener and as
					// banner state listener, so it must implement both Smaato interfaces.
					SmaatoBannerListener clientSmaatoListener = new SmaatoBannerListener(adClientView);
					toasterBanner.addAdListener(clientSmaatoListener);
					toasterBanner.setBannerStateListener(clientSmaatoListener);

					// The ids are set after the listeners but still before asyncLoadNewBanner,
					// which is the ordering the load request needs.
					toasterBanner.getAdSettings().setPublisherId(publisherId);
					toasterBanner.getAdSettings().setAdspaceId(adSpasetId);

					// Start loading the ad now so that it is ready by the time
					// the user is
					// ready to see it
					toasterBanner.asyncLoadNewBanner();

					interstitialView = new AdClientInterstitialView(toasterBanner);
				}

				return interstitialView;
			}
		},
		/**
		 * VAST video ad built through an Activity constructor. As with INTERSTITIAL, its wrapper
		 * overrides show() to call Video.show.
		 */
		VIDEO {
			@Override
			public AdClientInterstitialView createInterstitial(Activity activity, final AbstractAdClientView adClientView, int publisherId, int adSpasetId, boolean isCustomDexLoaded) throws Exception {
				AdClientInterstitialView interstitialView = null;
				if (isCustomDexLoaded) {
					Class videoClass = CustomLibraryLoader.getInstance().loadClass(activity, "com.smaato.soma.video.Video");
					Constructor videoClassConstructor = videoClass.getConstructor(Activity.class);
					final Video video = (Video) videoClassConstructor.newInstance(activity);
					video.getAdSettings().setPublisherId(publisherId);
					video.getAdSettings().setAdspaceId(adSpasetId);

					Class vastAdListenerClass = CustomLibraryLoader.getInstance().loadClass(activity, "com.smaato.soma.video.VASTAdListener");
					VASTAdListener vastAdListener = (VASTAdListener) Proxy.newProxyInstance(vastAdListenerClass.getClassLoader(),
							new Class[] {vastAdListenerClass}, new InvocationHandler() {
						AdEventDelegate delegate = new AdEventDelegate(AdNetworkName.SMAATO) {
						};

						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							// Same event mapping as the interstitial proxy, plus onWillClose,
							// which is accepted and ignored.
							if (method.getName().equals("onReadyToShow")) {
								delegate.onAdReady(adClientView, true);
							} else if (method.getName().equals("onWillShow")) {
								delegate.onAdShown(adClientView);
							} else if (method.getName().equals("onWillOpenLandingPage")) {
								delegate.onAdClicked(adClientView);
							} else if (method.getName().equals("onWillClose")) {
								//nothing now
							} else if (method.getName().equals("onFailedToLoadAd")) {
								delegate.onAdFailedToLoad(adClientView);
							}
							return null;
						}
					});
					video.setVastAdListener(vastAdListener);

					// Start loading the ad now so that it is ready by the time
					// the user is
					// ready to see it
					video.asyncLoadNewBanner();

					interstitialView = new AdClientInterstitialView(video) {
						@Override
						public void show() {
							video.show();
						}
					};
				} else {
					// Create Video Ad.
					final Video video = new Video(activity);
					video.getAdSettings().setPublisherId(publisherId);
					video.getAdSettings().setAdspaceId(adSpasetId);
					// Direct path uses SmaatoVideoListener as the VAST listener.
					video.setVastAdListener(new SmaatoVideoListener(adClientView));

					// Start loading the ad now so that it is ready by the time
					// the user is
					//ready to see it
					video.asyncLoadNewBanner();

					interstitialView = new AdClientInterstitialView(video) {
						@Override
						public void show() {
							video.show();
						}
					};
				}

				return interstitialView;
			}
		};

		/**
		 * Contract shared by the constants: build, configure and start loading one ad for the
		 * activity, then return its wrapper. Reflective lookup failures and SDK errors propagate
		 * through throws Exception.
		 */
		public abstract AdClientInterstitialView createInterstitial(Activity activity, AbstractAdClientView adClientView, int publisherId, int adSpaseId, boolean isCustomDexLoaded) throws Exception;
	}


	/**
	 * Both ids go through Integer.parseInt, so a null or non-numeric value throws
	 * NumberFormatException. The interstitial type defaults to INTERSTITIAL when absent. A present
	 * but unknown or differently cased name makes valueOf throw IllegalArgumentException.
	 */
	public SmaatoSupport(JSONObject jsonResponse) throws JSONException {
		publisherId = Integer.parseInt(getAdNetworkParameter(jsonResponse, AdNetworkParamKeys.PUBLISHER_ID));
		adspaseId = Integer.parseInt(getAdNetworkParameter(jsonResponse, AdNetworkParamKeys.ADSPASE_ID));

		interstitialType = InterstitialType.valueOf(optAdNetworkParameter(jsonResponse, "SMAATO_INTERSTITIAL_TYPE", InterstitialType.INTERSTITIAL.name()));
	}

	/**
	 * A <code>Map</code> that keeps track of the compaitable Smaato Ad Size.
	 */
	private final Map<AdType, AdDimension> smaatoMappings = new HashMap<AdType, AdDimension>();

	/**
	 * Builds a Smaato banner for the requested AdType, returning null after a warning when the
	 * type has no entry in smaatoMappings. The five puts run on every call; put replaces existing
	 * values, so the map content stays the same, and filling it here is what lets
	 * getProvidedViewFromCustomDex find sizes. The custom-library case is handed over whole; the
	 * direct case builds BannerView itself.
	 */
	@Override
	public AdClientBannerView getProvidedView(Context context, AdType adType, AbstractAdClientView adClientView, boolean dueToVisibilityChange) throws Exception {
		AdClientBannerView adView = null;
		// Only these five types are supported. BANNER_468X60 maps to NOT_SET, which the branch
		// below turns into an explicit width and height taken from the AdType.
		smaatoMappings.put(AdType.BANNER_320X50, AdDimension.DEFAULT);
		smaatoMappings.put(AdType.BANNER_300X250, AdDimension.MEDIUMRECTANGLE);
		smaatoMappings.put(AdType.BANNER_468X60, AdDimension.NOT_SET);
		smaatoMappings.put(AdType.BANNER_728X90, AdDimension.LEADERBOARD);
		smaatoMappings.put(AdType.BANNER_120X600, AdDimension.SKYSCRAPER);

		if(isCustomLibraryLoaded) {
			adView = getProvidedViewFromCustomDex(context, adType, adClientView, dueToVisibilityChange);
		} else {
			final AdDimension adDimension = smaatoMappings.get(adType);
			if (adDimension == null) {
				AdClientLog.warn("AdClientSDK", "Smaato doesn't support specified format.", null);
			} else {
				final BannerView banner = new BannerView(context);
				banner.getAdSettings().setAdDimension(adDimension);
				// NOT_SET carries no preset size, so the banner is given the AdType's own width
				// and height; the other dimensions carry their own size.
				if (adDimension == AdDimension.NOT_SET) {
					banner.getAdSettings().setBannerHeight(adType.getHeight());
					banner.getAdSettings().setBannerWidth(adType.getWidth());
				}

				// The layout size comes from the AdType in pixels, and the rule centers the banner
				// inside a RelativeLayout parent.
				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adType.getWidth(), adType.getHeight());
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				banner.setLayoutParams(params);

				banner.getAdSettings().setPublisherId(publisherId);
				banner.getAdSettings().setAdspaceId(adspaseId);
				// Fully qualified because this class already imports the SDK's own AdType; ALL
				// lets Smaato serve any of its ad types in this slot.
				banner.getAdSettings().setAdType(com.smaato.soma.AdType.ALL);

				// The background is set before the custom params, so a backgroundColor custom
				// param overrides VIEW_BACKGROUND.
				banner.setBackgroundColor(getBackgroundColor(adClientView.getParamParser().getParams()));

				// With auto reload off, the banner loads only through the asyncLoadNewBanner call
				// below.
				banner.setAutoReloadEnabled(false);

				setCustomParams(banner, adClientView.getParamParser().getCustomParams());

				// The same listener object is registered twice, receiving both load results and
				// banner state changes.
				SmaatoBannerListener listener = new SmaatoBannerListener(adClientView);

				banner.addAdListener(listener);
				// set up a banner state listener
				banner.setBannerStateListener(listener);
				// Begin loading the banner now.
				banner.asyncLoadNewBanner();

				// The wrapper's destroy forwards to the Smaato banner, so destroying the view also
				// destroys the banner.
				adView = new AdClientBannerView(banner) {

					@Override
					public void destroy() {
						if (banner != null) {
							banner.destroy();
						}
					}
				};
			}
		}
		return adView;
	}

	/**
	 * Custom-library version of the direct banner path, with the same sizing, layout, ids,
	 * background and custom params. BannerView is loaded and built reflectively, and two proxies
	 * replace SmaatoBannerListener. It reads smaatoMappings without filling it, so if called
	 * before getProvidedView it finds an empty map and returns null after the warning. A non-error
	 * onReceiveAd reports onAdShown, and opening the landing page reports a click.
	 */
	public AdClientBannerView getProvidedViewFromCustomDex(Context context, AdType adType, AbstractAdClientView adClientView, boolean dueToVisibilityChange) throws Exception {
		AdClientBannerView adView = null;
		final AdDimension adDimension = smaatoMappings.get(adType);
		if (adDimension == null) {
			AdClientLog.warn("AdClientSDK", "Smaato doesn't support specified format.", null);
		} else {
			Class bannerViewClass = CustomLibraryLoader.getInstance().loadClass(context, "com.smaato.soma.BannerView");
			Constructor bannerViewClassConstructor = bannerViewClass.getConstructor(Context.class);
			final BannerView banner = (BannerView) bannerViewClassConstructor.newInstance(context);
			banner.getAdSettings().setAdDimension(adDimension);
			if (adDimension == AdDimension.NOT_SET) {
				banner.getAdSettings().setBannerHeight(adType.getHeight());
				banner.getAdSettings().setBannerWidth(adType.getWidth());
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adType.getWidth(), adType.getHeight());
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			banner.setLayoutParams(params);

			banner.getAdSettings().setPublisherId(publisherId);
			banner.getAdSettings().setAdspaceId(adspaseId);
			banner.getAdSettings().setAdType(com.smaato.soma.AdType.ALL);

			banner.setBackgroundColor(getBackgroundColor(adClientView.getParamParser().getParams()));

			banner.setAutoReloadEnabled(false);

			setCustomParams(banner, adClientView.getParamParser().getCustomParams());

			// Captured by both proxies, so one delegate reports this banner's load, show and click
			// events.
			AdEventDelegate delegate = new AdEventDelegate(AdNetworkName.SMAATO) {
			};

			Class adListenerInterfaceClass = CustomLibraryLoader.getInstance().loadClass(context, "com.smaato.soma.AdListenerInterface");
			AdListenerInterface adListenerInterface = (AdListenerInterface) Proxy.newProxyInstance(adListenerInterfaceClass.getClassLoader(),
					new Class[] {adListenerInterfaceClass}, new InvocationHandler() {

						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							if (method.getName().equals("onReceiveAd")) {
								// process event onReceiveAd
								if (args != null && args.length > 1 && args[1] instanceof ReceivedBannerInterface) {
									ReceivedBannerInterface receivedBanner = (ReceivedBannerInterface) args[1];
									if (receivedBanner.getStatus() == BannerStatus.ERROR) {
										delegate.onAdFailed(adClientView, receivedBanner.getErrorCode() + ": " + receivedBanner.getErrorMessage());
									} else {
										delegate.onAdShown(adClientView);
									}
								}
							}
							return null;
						}
					});
			banner.addAdListener(adListenerInterface);

			Class bannerStateListenerClass = CustomLibraryLoader.getInstance().loadClass(context, "com.smaato.soma.BannerStateListener");
			BannerStateListener bannerStateListener = (BannerStateListener) Proxy.newProxyInstance(bannerStateListenerClass.getClassLoader(),
					new Class[] {bannerStateListenerClass}, new InvocationHandler() {

						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							if (method.getName().equals("onWillOpenLandingPage")) {
								delegate.onAdClicked(adClientView);
							} else if (method.getName().equals("onWillCloseLandingPage")) {
								//nothing
							}

							return null;
						}

					});
			banner.setBannerStateListener(bannerStateListener);
			// Begin loading the banner now.
			banner.asyncLoadNewBanner();

			adView = new AdClientBannerView(banner) {

				@Override
				public void destroy() {
					if (banner != null) {
						banner.destroy();
					}
				}
			};
		}
		return adView;
	}

	/**
	 * Casts the context to Activity, so a non-Activity context throws ClassCastException. The
	 * stored ids and the inherited library flag pass straight to the selected InterstitialType.
	 */
	@Override
	public AdClientInterstitialView getProvidedInterstitial(Context context, AbstractAdClientView adClientView) throws Exception {
		return interstitialType.createInterstitial((Activity) context, adClientView, publisherId, adspaseId, isCustomLibraryLoaded);
	}
}
