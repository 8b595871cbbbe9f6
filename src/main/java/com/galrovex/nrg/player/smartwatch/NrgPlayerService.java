/*
 * Extension service started with the intents that ExtensionReceiver forwards. It passes a fixed
 * key string to its base class and supplies NRG-specific objects: registration information, a
 * widget extension per registration id and a control extension per host.
 */
package com.galrovex.nrg.player.smartwatch;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.a_2;

public class NrgPlayerService extends ExtensionService {

	public NrgPlayerService(){
		super("com.galrovex.nrg.player.key");
	}

	@Override
	protected com.sonyericsson.extras.liveware.extension.util.c.g a() {
		return new NrgRegistrationInformation(this);
	}

	@Override
	public com.sonyericsson.extras.liveware.extension.util.e.a_2 a(String registrationId) {
		return new NrgWidgetExtension(this, registrationId);
	}
	
	@Override
	public com.sonyericsson.extras.liveware.extension.util.a.a_2 b(String host) {
		// A new control extension is built on each call, bound to this service and the given host.
		return new NrgControlExtension(this, host);
	}

	@Override
	protected boolean b() {
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		a_2.c("NrgPlayerService: onCreate");
	}

	@Override
	public void onDestroy() {
		a_2.c("onDestroy");
		super.onDestroy();
	}
}
