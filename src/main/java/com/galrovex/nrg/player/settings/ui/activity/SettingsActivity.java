/*
 * Top-level settings screen: each category entry opens its own settings activity and logs an
 * analytics event, and the unlock entry opens either a purchase screen or an offer screen. A
 * PlaybackServiceFragment is created in onCreate, bound in onStart, unbound in onStop, and follows
 * window attach and detach. When the service reports ready, its reference is stored and, without
 * the pro unlock, an ad is shown once. The first finish() call is intercepted to show an exit ad,
 * using the stored service to tell whether music is playing. onStart refreshes the unlock entry
 * from the unlocker and pro state.
 */
package com.galrovex.nrg.player.settings.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.galrovex.nrg.player.NrgApplication;
import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.ads.AdManager;
import com.galrovex.nrg.player.ads.ui.OfflineAdActivity;
import com.galrovex.nrg.player.analytics.Analytics;
import com.galrovex.nrg.player.license.License;
import com.galrovex.nrg.player.billing.ui.UiBillingController;
import com.galrovex.nrg.player.license.check.UnlockerState;
import com.galrovex.nrg.player.license.pro.ProManager;
import com.galrovex.nrg.player.playback.logic.background.IPlaybackService;
import com.galrovex.nrg.player.playback.service.view.PlaybackServiceFragment;
import com.galrovex.nrg.player.settings.about.ui.AboutActivity;
import com.galrovex.nrg.player.settings.nrgui.view.SettingsUiActivity;
import com.galrovex.nrg.player.utils.Logger;

import java.util.Random;

/**
 * Activity for managing in-app settings.
 */
public class SettingsActivity extends DefaultSettingsActivity implements PlaybackServiceFragment.PlaybackServiceListener {

    private UiBillingController activityResultHandler;
    /**
     * Looked up in setupPreferences, which the base onCreate runs before onStart reads this field.
     */
    private Preference unlockPreference;
	private PlaybackServiceFragment playbackViewClient;
	/**
	 * Set by onServiceReady and null until the bound service reports ready; finish() treats null
	 * as playing.
	 */
	private IPlaybackService playbackService;
	/**
	 * adShown and exitAdShown limit the service-ready ad and the exit ad to one each per activity
	 * instance.
	 */
	private boolean adShown;
	private boolean exitAdShown;
	
    @Override
    protected final int getPreferencesResource() {
        return R.xml.settings;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate already builds the preference list and runs setupPreferences. The
		// fragment is created after that, but before onStart binds it and before the window
		// attaches.
		super.onCreate(savedInstanceState);
		playbackViewClient = new PlaybackServiceFragment();
	}

    @Override
    protected final void setupPreferences() {

        // Each category entry below starts its activity without waiting for a result, and returns
        // true to consume the click.
        final Preference settingsControls = findPreference("settings_controls");
        settingsControls.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public final boolean onPreferenceClick(Preference preference) {
				final Intent intent = new Intent(SettingsActivity.this,
						SettingsControlsActivity.class);
				startActivity(intent);
		        Analytics.logEvent("controls");
				return true;
			}
		});
        final Preference settingsUi = findPreference("settings_ui");
        settingsUi.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                Analytics.logEvent("ui");
                final Intent intent = new Intent(SettingsActivity.this, SettingsUiActivity.class);
                startActivity(intent);
                return true;
            }
        });

        final Preference settingsLib = findPreference("settings_music_library");
        settingsLib.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public final boolean onPreferenceClick(Preference preference) {
		        Analytics.logEvent("library");
				final Intent intent = new Intent(SettingsActivity.this,
						SettingsMusicLibraryActivity.class);
				startActivity(intent);
				return true;
			}
		});
        final Preference settingsAdvanced = findPreference("settings_advanced");
        settingsAdvanced.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public final boolean onPreferenceClick(Preference preference) {
				Analytics.logEvent("advanced");
				final Intent intent = new Intent(SettingsActivity.this,
						SettingsAdvancedActivity.class);
				startActivity(intent);
				return true;
			}
		});

		final Preference about = findPreference("about");
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public final boolean onPreferenceClick(Preference preference) {
                Analytics.logEvent("about");
                final Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(intent);
                return true;
            }
        });

            // The unlock entry's target depends on the support_key boolean resource: when it is
            // set, the buy screen opens; otherwise the offline ad screen opens.
            unlockPreference = findPreference("unlock");
            unlockPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
                public final boolean onPreferenceClick(Preference preference) {
                    Analytics.logEvent("purchase");
                    if (getResources().getBoolean(R.bool.support_key)) {
						final Intent intent = new Intent(SettingsActivity.this, SettingsBuyActivity.class);
						startActivity(intent);
					} else {
						final Intent intent = new Intent(SettingsActivity.this, OfflineAdActivity.class);
						startActivity(intent);
					}
                    return true;
                }

            });
    }
    
    
    @Override
    public void finish() {
    	// On a non-pro install, the first finish() shows the exit ad and returns without
    	// finishing. exitAdShown is set inside the posted runnable, so once that runnable has run,
    	// a later finish() reaches super.finish(). If reading the play state throws, the error is
    	// logged and the activity finishes right away.
    	if (!License.isProUnlocked() && !exitAdShown) {
    		try {
    			final IPlaybackService playbackService = this.playbackService;
				// With no service yet, playback is assumed to be running. For example, a null
				// service gives isPlaying true, so the ad call receives false as its fourth
				// argument.
				final boolean isPlaying = playbackService == null || playbackService.isPlaying() ;
    			runOnUiThread(new Runnable() {
     				@Override
     				public void run() {
     					exitAdShown = true;
    					AdManager.showAd(SettingsActivity.this , SettingsActivity.this, true, !isPlaying, 13);
    				}
				});
    			return;
            } catch (Exception e) {            	
                Logger.errorWithThrowable("Settings", "Fail check if a song playing", e);
            }			
		}
    	super.finish();
    }
    
    @Override
	public boolean onSearchRequested() {
		return false;
	}
    
    @Override
    public void onStart() {
        super.onStart();
        Analytics.init();
        Analytics.flush();
        playbackViewClient.bindPlaybackService(this);
        // There are four cases. A valid unlocker with pro disables the entry. A valid unlocker
        // alone relabels it as the buy-pro offer and leaves its enabled state as it was. Pro alone
        // disables it. Neither enables it. This runs on every start, so returning from a child
        // screen re-evaluates it.
        if (UnlockerState.isValid() && ProManager.isPro()) {
            unlockPreference.setEnabled(false);
        } else if (UnlockerState.isValid()) {
            unlockPreference.setTitle(R.string.ads_button_buy_pro);
            unlockPreference.setSummary(R.string.ads_pro_description);
        } else if (ProManager.isPro()) {
            unlockPreference.setEnabled(false);
        } else {
            unlockPreference.setEnabled(true);
        }
    }
    
    @Override
    public void onStop() {
        // Unbinds before Analytics.pause and super.onStop, the reverse of the bind order in
        // onStart.
        playbackViewClient.unbindPlaybackService();
        Analytics.pause();
        super.onStop();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Called after super.onResume, so the base class resumes ads first. onPause reverses this
        // order, notifying NrgApplication before the base pauses ads.
        NrgApplication.activityResumed();
    }
    
    @Override
    public void onPause() {
        NrgApplication.activityPaused();
        super.onPause();
    }
    
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Results go only to activityResultHandler, and super is not called, so the base class's
        // finish on result code 103 does not run for this screen.
        if (activityResultHandler != null && activityResultHandler.onActivityResult(requestCode, responseCode, intent)) {
            
        }
    }

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Forwards window attach and detach so the playback fragment follows this activity's
		// window lifetime.
		playbackViewClient.onAttach(this);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		playbackViewClient.onDetach();
	}

	@Override
	public final void onServiceReady(IPlaybackService playbackService) {
		this.playbackService = playbackService;
		// adShown is set before the ad call, so an ad that throws is not retried on a later
		// service connection. The fourth argument is true when the fragment reports no playback.
		if (!License.isProUnlocked() && !adShown) {
			adShown = true;
			if (new Random().nextInt(1) == 0) {
				try {
					AdManager.showAd(SettingsActivity.this, this,
							false, !playbackViewClient.isPlaying(), 12);
				} catch (Exception e) {
					Logger.errorWithThrowable("Settings", "Fail to show ads", e);
				}
			}
		}
	}

}
