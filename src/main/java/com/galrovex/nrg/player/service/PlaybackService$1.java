package com.galrovex.nrg.player.service;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.media.AudioManager;
import android.os.Build;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.format.PlayerFactory;
import com.galrovex.nrg.player.utils.ActivityStyler;

class PlaybackService$1
	implements OnSharedPreferenceChangeListener
{
	final PlaybackService service;

	PlaybackService$1(PlaybackService service)
	{
		this.service = service;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPref, String prefsKey) {
		String simpleLastFmKey = service.resources.getString(R.string.simple_lastfm_pref);
		String scrobblerDroidKey = service.resources.getString(R.string.scrobbler_droid_pref);
		String officialLastFmKey = service.resources.getString(R.string.official_lastfm_pref);
		String bufferSizeKey = service.resources.getString(R.string.buffer_size_pref);
		String eqOnPref = service.resources.getString(R.string.eq_pref_on);

		if (service.encodingPrefKey.equals(prefsKey)) {
			String defaultEncoding = service.preferences.getString(
					service.resources.getString(R.string.encoding_default), "default");
			service.encodingName = service.preferences.getString(prefsKey, defaultEncoding);
			service.charset = (String) ActivityStyler.encodingCharsets.get(service.encodingName);
			service.refreshSongInfo();

		} else if (simpleLastFmKey.equals(prefsKey)) {
			boolean isSimpleLastFmEnabled = service.preferences.getBoolean(prefsKey, false);
			if (!isSimpleLastFmEnabled) {
				service.broadcastEvent("complete");
			}
			service.simpleLastFm = isSimpleLastFmEnabled;

		} else if (scrobblerDroidKey.equals(prefsKey)) {
			if (!service.preferences.getBoolean(prefsKey, false)) {
				service.broadcastEvent("complete");
			}
			service.scrobbleDroid = service.preferences.getBoolean(prefsKey, false);

		} else if (officialLastFmKey.equals(prefsKey)) {
			if (!service.preferences.getBoolean(prefsKey, false)) {
				service.broadcastEvent("complete");
			}
			service.officialLastFm = service.preferences.getBoolean(prefsKey, false);

		} else if (bufferSizeKey.equals(prefsKey)) {
			service.bufferSize = Integer.parseInt(service.preferences.getString(
					bufferSizeKey, service.resources.getString(R.string.buffer_size_default)));
		} else if (eqOnPref.equals(prefsKey)) {
			service.eqOn = service.preferences.getBoolean(eqOnPref, false);
		}
		else
                if(service.resources.getString(R.string.volume_button_action_pref).equals(prefsKey)) {
                    service.volumeButtonAction = service.preferences.getBoolean(service.resources.getString(R.string.volume_button_action_pref), false);
                    service.changeVolume = service.preferences.getBoolean(service.resources.getString(R.string.change_volume_pref), false);
                    service.pendingIndex = -1;
                } else
                    if(service.resources.getString(R.string.change_volume_pref).equals(prefsKey)) {
                        service.changeVolume = service.preferences.getBoolean(service.resources.getString(R.string.change_volume_pref), false);
                    } else
                        if(service.resources.getString(R.string.settings_prev_button_pref).equals(prefsKey)) {
                            service.prevButtonSetting = service.preferences.getBoolean(service.resources.getString(R.string.settings_prev_button_pref), false);
                        } else
                    		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
	                            if(service.resources.getString(R.string.pause_playback_on_interrupt_pref).equals(prefsKey)) {
	                                service.pauseOnInterrupt = service.preferences.getBoolean(service.resources.getString(R.string.pause_playback_on_interrupt_pref), true);
	                                if(service.pauseOnInterrupt) {
	                                	if(service.audioFocusListener==null)
	                                		service.audioFocusListener = new AudioFocusListener(service);

	                                    PlayerFactory.getInstance().requestAudioFocus(service.audioFocusListener,  AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	                                } else {
	                                    PlayerFactory.getInstance().abandonAudioFocus(service.audioFocusListener);
	                                }
	                            }
                    		}
	}
}
