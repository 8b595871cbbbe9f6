/*
 * Serves a smartwatch extension. The base service gets a fixed key string, and the overrides
 * create one registration object plus, for each host app package name passed in, a new control
 * extension and a new widget extension.
 */
package com.galrovex.nrg.player.control.smartwatch;

import com.sonyericsson.extras.liveware.extension.util.ExtensionService;

/**
 * Extension service for Sony SmartWatch accessories.
 */
public class NrgPlayerService extends ExtensionService {

	public NrgPlayerService() {
		super("com.galrovex.nrg.player.key");
	}

	@Override
	protected final com.sonyericsson.extras.liveware.extension.util.c.f a() {
		return new NrgRegistrationInfo(this);
	}

	@Override
	public final com.sonyericsson.extras.liveware.extension.util.e.a_2 a(String hostAppPackageName) {
		// Each call builds a fresh object that takes this service as its context and the given
		// host package.
		return new NrgControlExtension(this, hostAppPackageName);
	}

	@Override
	public final com.sonyericsson.extras.liveware.extension.util.a.a_2 b(String hostAppPackageName) {
		return new NrgWidgetExtension(this, hostAppPackageName);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
