/*
 * Supplies InitialConfigUpdatedEventListener instances to Dagger in the same way as the global
 * listener factory. The constructor keeps a members injector. Each get call creates a new listener
 * and runs that injector on it, so the fields are filled before the caller receives it.
 */
package com.vungle.publisher;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class InitializationEventListener$InitialConfigUpdatedEventListener_Factory implements Factory<InitializationEventListener.InitialConfigUpdatedEventListener> {
	private final MembersInjector<InitializationEventListener.InitialConfigUpdatedEventListener> initialConfigUpdatedEventListenerMembersInjector;

	public InitializationEventListener$InitialConfigUpdatedEventListener_Factory(MembersInjector<InitializationEventListener.InitialConfigUpdatedEventListener> initialConfigUpdatedEventListenerMembersInjector) {
		// Checked only with assertions enabled, so without them a null injector is accepted here.
		assert initialConfigUpdatedEventListenerMembersInjector != null;
		this.initialConfigUpdatedEventListenerMembersInjector = initialConfigUpdatedEventListenerMembersInjector;
	}

	@Override
	public final InitializationEventListener.InitialConfigUpdatedEventListener get() {
		return MembersInjectors.injectMembers(this.initialConfigUpdatedEventListenerMembersInjector, new InitializationEventListener.InitialConfigUpdatedEventListener());
	}

	public static Factory<InitializationEventListener.InitialConfigUpdatedEventListener> create(MembersInjector<InitializationEventListener.InitialConfigUpdatedEventListener> initialConfigUpdatedEventListenerMembersInjector) {
		// Equivalent to calling the constructor directly, but returns the result typed as the
		// Factory interface.
		return new InitializationEventListener$InitialConfigUpdatedEventListener_Factory(initialConfigUpdatedEventListenerMembersInjector);
	}
}
