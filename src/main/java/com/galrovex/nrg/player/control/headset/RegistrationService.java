/*
 * Keeps the shared PlugReceiver registered for headset plug and Bluetooth connection actions while
 * the service runs, and unregisters it on destroy. Each start may carry a "noisy" extra that arms
 * play-on-connect on that receiver.
 */
package com.galrovex.nrg.player.control.headset;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * 
 * @brief Service that registers the headset plugs receiver
 */
public class RegistrationService extends Service {
	private PlugReceiver plugReceiver;
	
	private void handleCommand(Intent intent, int startId) {
		if (intent != null) {
			// A missing or false extra leaves an already set flag untouched, because
			// setPlayOnConnect only ORs the value in.
			boolean playOnNoisy = intent.getBooleanExtra("noisy", false);
			PlugReceiver.getInstance().setPlayOnConnect(playOnNoisy);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// a sticky headset plug broadcast is delivered right after registering, skip it
		Intent lastBroadcast = registerReceiver(null, new IntentFilter(
				Intent.ACTION_HEADSET_PLUG));
		if (lastBroadcast != null) {
			PlugReceiver.getInstance().ignoreNextEvent();
		}
		
		// register broadcast receiver
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
		filter.addAction("android.bluetooth.headset.action.STATE_CHANGED");
		
		plugReceiver = PlugReceiver.getInstance();
		registerReceiver(plugReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	    
	    // unregister broadcast receiver
		try {
	    	// Unregistering a receiver that is not registered throws IllegalArgumentException,
	    	// which is ignored here.
	    	if (plugReceiver != null){
	    		unregisterReceiver(plugReceiver);
	    	}
	    } catch (IllegalArgumentException e) {
	    }
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent, startId);
		// After a restart by the system the intent is null, so handleCommand does nothing and the
		// receiver is just registered again in onCreate.
		return START_STICKY;
	}
}
