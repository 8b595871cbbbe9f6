/*
 * Turns headset plug and Bluetooth broadcasts into a connected, disconnected or failed state, and
 * on a connect starts playback through PlaybackService when the headset setting is "2" or a
 * pending play-on-connect flag is set. One shared instance from getInstance() is what
 * RegistrationService registers, so the flags set through setPlayOnConnect() and ignoreNextEvent()
 * reach the receiver that gets the broadcasts. The flags live on that instance and are cleared by
 * onReceive.
 */
package com.galrovex.nrg.player.control.headset;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.playback.service.view.PlaybackService;
import com.galrovex.nrg.player.utils.Logger;

/**
 * @brief Receives headset plug and bluetooth headset events
 * and starts playback if set appropriate settings
 */
public class PlugReceiver extends BroadcastReceiver {
	/** 0 - disconnected, 1 - connected, -1 fail */
	private int getHeadsetState(Context context, Intent intent, boolean trackBluetooth) {
		int ret = -1;
		String action = null;
		if (intent != null && !TextUtils.isEmpty(action = intent.getAction())) {
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				ret = intent.getIntExtra("state", -1);
			} else if (trackBluetooth) {
				// Actions under this prefix take their state from an extra; any other action is
				// read as an ACL event for an audio/video device.
				if (action.startsWith("android.bluetooth.headset.")) {
					if (action.equals("android.bluetooth.headset.action.STATE_CHANGED")) {
						ret = intent.getIntExtra("android.bluetooth.headset.extra.STATE", 0);
					} else {
						ret = -1;
					}
					// This check runs after the one above, so its state replaces the -1 set for
					// actions that are not STATE_CHANGED.
					if (intent.getAction().equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
						ret = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
						// Disconnecting (3) is treated as disconnected.
						if (ret == 3) {
							ret = 0;
						}
					}
				} else {
					// A missing extras bundle, device or class throws NullPointerException, which
					// is logged and leaves the result at -1.
					try {
						BluetoothClass bluetoothClass = ((BluetoothDevice) intent.getExtras()
								.get(BluetoothDevice.EXTRA_DEVICE)).getBluetoothClass();
						if (bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO) {
							if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
								ret = 1;
							} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
								ret = 0;
							}
						}
					} catch (NullPointerException e) {
						Logger.debugWithThrowable("", "Fail get bluetooth device status", e);
					}
				}
			}
		}
		// Every positive state is reduced to 1, so a profile state of 1 or 2 both count as
		// connected.
		return ret > 0 ? 1 : ret;
	}
	
	private boolean ignoreNext = false;
	private boolean playOnConnect = false;
	
	private static PlugReceiver instance = null;
	
	/**
	 * @return singleton instance of plugReceiver
	 */
	public static PlugReceiver getInstance() {
		if (instance == null) {
			instance = new PlugReceiver();
		}
		return instance;
	}
	
	/**
	 * The flag is OR-ed in, so passing false never clears it; only a connect event in onReceive
	 * resets it.
	 */
	public void setPlayOnConnect(boolean bool) {
		playOnConnect |= bool;
	}
	
	public void ignoreNextEvent() {
		ignoreNext = true;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		// Drops exactly one broadcast of any action, which is the replay of the sticky plug intent
		// that RegistrationService expects when it registers.
		if (ignoreNext) {
			ignoreNext = false;
			return;
		}
		switch (getHeadsetState(context, intent, true)) {
			case 1:
				boolean play = false;				
				// The setting is stored as a numeric string and defaults to "1" when absent.
				Integer playOnHeadPref = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getResources().getString(R.string.headset_plugin_pref), String.valueOf(1)));
				switch (playOnHeadPref) {
					case 2:
						play = true;
						break;
					default:
						break;
				}
				
				if (play || playOnConnect) {
					playOnConnect = false;
					Intent playIntent = new Intent(context, PlaybackService.class);
					playIntent.setAction("com.galrovex.nrg.player.servicecommand");
					playIntent.putExtra("command", "play");
					context.startService(playIntent);
				}
				// Unless the setting asks for play on every connect, the registration service is
				// stopped. Its onDestroy then unregisters this receiver, so a connect that played
				// only because of playOnConnect is handled once.
				if (!play) {
					// stop registration service
					Intent regIntent = new Intent();
					regIntent.setClassName(context.getPackageName(), RegistrationService.class.getName());
					context.stopService(regIntent);
				}
				break;
			// Disconnect (0) and failure (-1) change nothing.
			case 0:
				break;
		}
	}
}
