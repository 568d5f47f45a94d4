/*
 * Wraps AtomNetworkModule.interceptor() as a Provider. Each get() asks the module for a new
 * timeout-override interceptor and rejects a null result with a NullPointerException. It has no
 * upstream dependencies, so the component builds it independently of the cache and logging chain.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.Interceptor;

public final class AtomNetworkModule_InterceptorFactory implements Factory<Interceptor> {
  private final AtomNetworkModule module;

  public AtomNetworkModule_InterceptorFactory(AtomNetworkModule module) {  
    this.module = module;
  }

  @Override
  public Interceptor get() {  
    return interceptor(module);
  }

  public static AtomNetworkModule_InterceptorFactory create(AtomNetworkModule module) {
    return new AtomNetworkModule_InterceptorFactory(module);
  }

  /** Proxies {@link AtomNetworkModule#interceptor()}. */
  public static Interceptor interceptor(AtomNetworkModule instance) {
    return Preconditions.checkNotNull(
        instance.interceptor(), 
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
