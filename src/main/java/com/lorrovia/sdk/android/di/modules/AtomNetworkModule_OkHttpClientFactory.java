/*
 * Dagger factory for the OkHttpClient. get() resolves the logging interceptor, the cache and
 * atomServerOverrideInterceptor in that order, then passes them to the module's okHttpClient
 * method. It does so through a static proxy that throws NullPointerException if the module returns
 * null. Because the factory holds providers rather than values, nothing is resolved when it is
 * built, only when get() runs.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Resolves the three providers and builds a new client on every get().
 */
public final class AtomNetworkModule_OkHttpClientFactory implements Factory<OkHttpClient> {
  private final AtomNetworkModule module;

  private final Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider;

  private final Provider<Cache> cacheProvider;

  /**
   * Typed as a plain Interceptor, so which implementation arrives depends entirely on the binding
   * the component supplies.
   */
  private final Provider<Interceptor> atomServerOverrideInterceptorProvider;

  public AtomNetworkModule_OkHttpClientFactory(AtomNetworkModule module, 
      Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider, 
      Provider<Cache> cacheProvider, 
      Provider<Interceptor> atomServerOverrideInterceptorProvider) {  
    this.module = module;
    this.httpLoggingInterceptorProvider = httpLoggingInterceptorProvider;
    this.cacheProvider = cacheProvider;
    this.atomServerOverrideInterceptorProvider = atomServerOverrideInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {  
    // With unscoped providers, each call here builds a new Cache and new interceptors as well as a
    // new client.
    return okHttpClient(module, httpLoggingInterceptorProvider.get(), cacheProvider.get(), atomServerOverrideInterceptorProvider.get());
  }

  public static AtomNetworkModule_OkHttpClientFactory create(AtomNetworkModule module, 
      Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider, 
      Provider<Cache> cacheProvider, 
      Provider<Interceptor> atomServerOverrideInterceptorProvider) {
    return new AtomNetworkModule_OkHttpClientFactory(module, httpLoggingInterceptorProvider, cacheProvider, atomServerOverrideInterceptorProvider);
  }

  /** Proxies {@link AtomNetworkModule#okHttpClient(HttpLoggingInterceptor, Cache, Interceptor)}. */
  public static OkHttpClient okHttpClient(AtomNetworkModule instance,
      HttpLoggingInterceptor httpLoggingInterceptor,
      Cache cache,
      Interceptor atomServerOverrideInterceptor) {
    // checkNotNull hands the client back unchanged when it is non-null.
    return Preconditions.checkNotNull(
        instance.okHttpClient(httpLoggingInterceptor, cache, atomServerOverrideInterceptor), 
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
