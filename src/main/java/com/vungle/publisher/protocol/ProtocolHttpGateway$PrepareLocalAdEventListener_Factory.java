/*
 * Supplies PrepareLocalAdEventListener instances through Dagger: each get call builds a new
 * listener with its no-argument constructor and runs it through the stored members injector before
 * returning it.
 */
package com.vungle.publisher.protocol;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class ProtocolHttpGateway$PrepareLocalAdEventListener_Factory
  implements Factory<ProtocolHttpGateway.PrepareLocalAdEventListener>
{
  private final MembersInjector<ProtocolHttpGateway.PrepareLocalAdEventListener> membersInjector;
  
  public ProtocolHttpGateway$PrepareLocalAdEventListener_Factory(MembersInjector<ProtocolHttpGateway.PrepareLocalAdEventListener> prepareLocalAdEventListenerMembersInjector)
  {
    // The check runs only when the JVM has assertions enabled; otherwise a null injector is stored
    // unchecked.
    assert (prepareLocalAdEventListenerMembersInjector != null);
    this.membersInjector = prepareLocalAdEventListenerMembersInjector;
  }
  
  @Override
  public final ProtocolHttpGateway.PrepareLocalAdEventListener get()
  {
    // Nothing is cached, so every call yields a distinct instance, already field- and
    // method-injected when the caller receives it.
    return MembersInjectors.injectMembers(this.membersInjector, new ProtocolHttpGateway.PrepareLocalAdEventListener());
  }
  
  /**
   * Static entry point equivalent to the constructor, returning the factory typed as its Factory
   * interface.
   */
  public static Factory<ProtocolHttpGateway.PrepareLocalAdEventListener> create(MembersInjector<ProtocolHttpGateway.PrepareLocalAdEventListener> prepareLocalAdEventListenerMembersInjector)
  {
    return new ProtocolHttpGateway$PrepareLocalAdEventListener_Factory(prepareLocalAdEventListenerMembersInjector);
  }
}
