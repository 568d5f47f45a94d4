/*
 * Builds the logging interceptor for the component. Each get() first takes a logger from the
 * wrapped provider, then passes it to AtomNetworkModule.httpLoggingInterceptor. The static proxy
 * turns a null result into a NullPointerException with a fixed message.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.logging.HttpLoggingInterceptor;

public final class AtomNetworkModule_HttpLoggingInterceptorFactory implements Factory<HttpLoggingInterceptor> {
  private final AtomNetworkModule module;

  private final Provider<HttpLoggingInterceptor.Logger> loggerProvider;

  public AtomNetworkModule_HttpLoggingInterceptorFactory(AtomNetworkModule module, 
      Provider<HttpLoggingInterceptor.Logger> loggerProvider) {  
    this.module = module;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public HttpLoggingInterceptor get() {  
    // Resolves the logger first. Under the component's DoubleCheck wrapper, that shared logger is
    // reused rather than created again.
    return httpLoggingInterceptor(module, loggerProvider.get());
  }

  public static AtomNetworkModule_HttpLoggingInterceptorFactory create(AtomNetworkModule module, 
      Provider<HttpLoggingInterceptor.Logger> loggerProvider) {
    return new AtomNetworkModule_HttpLoggingInterceptorFactory(module, loggerProvider);
  }

  /** Proxies {@link AtomNetworkModule#httpLoggingInterceptor(HttpLoggingInterceptor.Logger)}. */
  public static HttpLoggingInterceptor httpLoggingInterceptor(AtomNetworkModule instance,
      HttpLoggingInterceptor.Logger logger) {
    return Preconditions.checkNotNull(
        instance.httpLoggingInterceptor(logger), 
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
