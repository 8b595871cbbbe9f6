/*
 * Supplies GlobalEventListener instances to Dagger. Each get call builds a fresh listener with its
 * no-argument constructor, then has the stored members injector fill its injected fields before
 * returning it.
 */
package com.vungle.publisher;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class InitializationEventListener$GlobalEventListener_Factory implements Factory<InitializationEventListener.GlobalEventListener> {
	private final MembersInjector<InitializationEventListener.GlobalEventListener> globalEventListenerMembersInjector;

	public InitializationEventListener$GlobalEventListener_Factory(MembersInjector<InitializationEventListener.GlobalEventListener> globalEventListenerMembersInjector) {
		// The null check runs only when the JVM has assertions enabled. Otherwise a null injector
		// is stored as is.
		assert globalEventListenerMembersInjector != null;
		this.globalEventListenerMembersInjector = globalEventListenerMembersInjector;
	}

	@Override
	public final InitializationEventListener.GlobalEventListener get() {
		// No instance is cached, so two get calls return two separately injected listeners.
		return MembersInjectors.injectMembers(this.globalEventListenerMembersInjector, new InitializationEventListener.GlobalEventListener());
	}

	public static Factory<InitializationEventListener.GlobalEventListener> create(MembersInjector<InitializationEventListener.GlobalEventListener> globalEventListenerMembersInjector) {
		return new InitializationEventListener$GlobalEventListener_Factory(globalEventListenerMembersInjector);
	}
}
