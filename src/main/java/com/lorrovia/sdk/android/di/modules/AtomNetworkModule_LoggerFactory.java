/*
 * Wraps AtomNetworkModule.logger() as a Provider with no upstream dependencies. Each get() asks
 * the module again, and a null result becomes a NullPointerException with a fixed message. It is
 * the first link in the chain that ends at the OkHttpClient.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.logging.HttpLoggingInterceptor;

public final class AtomNetworkModule_LoggerFactory implements Factory<HttpLoggingInterceptor.Logger> {
  private final AtomNetworkModule module;

  public AtomNetworkModule_LoggerFactory(AtomNetworkModule module) {  
    this.module = module;
  }

  @Override
  public HttpLoggingInterceptor.Logger get() {  
    return logger(module);
  }

  public static AtomNetworkModule_LoggerFactory create(AtomNetworkModule module) {
    return new AtomNetworkModule_LoggerFactory(module);
  }

  /** Proxies {@link AtomNetworkModule#logger()}. */
  public static HttpLoggingInterceptor.Logger logger(AtomNetworkModule instance) {
    return Preconditions.checkNotNull(
        instance.logger(), 
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
