/*
 * Forwards each broadcast it receives to NrgPlayerService by pointing the same intent, with its
 * action and extras, at that service class and starting the service.
 */
package com.galrovex.nrg.player.smartwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sonyericsson.extras.liveware.extension.util.a_2;

public class ExtensionReceiver extends BroadcastReceiver {

	public ExtensionReceiver() {
		a_2.d("NRG_Player");
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		a_2.c("onReceive: "+intent.getAction());
		intent.setClass(context, NrgPlayerService.class);
		context.startService(intent);
	}

}
