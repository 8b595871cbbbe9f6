/*
 * Holds a lazily created process-wide singleton with the first caller's ContentResolver and
 * Context and a ready flag that markReady sets; getInstance is synchronized, so exactly one
 * instance is created.
 */
package com.galrovex.nrg.player.session;

import android.content.ContentResolver;
import android.content.Context;

public final class SessionState {

	private ContentResolver resolver;
	private Context context;
	private boolean ready;
	
	private static SessionState instance;

	private SessionState(final Context context) {
		resolver = context.getContentResolver();
		this.context = context;
	}

	public synchronized static SessionState getInstance(final Context context) {
		if (instance == null) {
			instance = new SessionState(context);
		}
		return instance;
	}
	
	public void markReady() {
		ready = true;
	}
}
