/*
 * Dagger factory for the Retrofit binding of AtomNetworkModule. Each get() asks the three
 * providers for an OkHttpClient, a Moshi converter factory and an RxJava call adapter factory,
 * then hands them to the module's retrofit method through the static proxy. The class holds only
 * its constructor arguments and caches nothing, so the module method runs once per get() call.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * Resolves the client, converter and call adapter providers and builds a new Retrofit on
 * every get().
 */
public final class AtomNetworkModule_RetrofitFactory implements Factory<Retrofit> {
  private final AtomNetworkModule module;

  /**
   * Providers are stored at construction but only asked for a value inside get(), so their own
   * bindings are not touched until a Retrofit is requested.
   */
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<MoshiConverterFactory> moshiConverterFactoryProvider;

  private final Provider<RxJavaCallAdapterFactory> rxJavaCallAdapterFactoryProvider;

  public AtomNetworkModule_RetrofitFactory(AtomNetworkModule module, 
      Provider<OkHttpClient> okHttpClientProvider, 
      Provider<MoshiConverterFactory> moshiConverterFactoryProvider, 
      Provider<RxJavaCallAdapterFactory> rxJavaCallAdapterFactoryProvider) {  
    this.module = module;
    this.okHttpClientProvider = okHttpClientProvider;
    this.moshiConverterFactoryProvider = moshiConverterFactoryProvider;
    this.rxJavaCallAdapterFactoryProvider = rxJavaCallAdapterFactoryProvider;
  }

  @Override
  public Retrofit get() {  
    // Java evaluates arguments left to right, so the client provider runs before the converter and
    // adapter providers on every call.
    return retrofit(module, okHttpClientProvider.get(), moshiConverterFactoryProvider.get(), rxJavaCallAdapterFactoryProvider.get());
  }

  public static AtomNetworkModule_RetrofitFactory create(AtomNetworkModule module, 
      Provider<OkHttpClient> okHttpClientProvider, 
      Provider<MoshiConverterFactory> moshiConverterFactoryProvider, 
      Provider<RxJavaCallAdapterFactory> rxJavaCallAdapterFactoryProvider) {
    return new AtomNetworkModule_RetrofitFactory(module, okHttpClientProvider, moshiConverterFactoryProvider, rxJavaCallAdapterFactoryProvider);
  }

  /** Proxies {@link AtomNetworkModule#retrofit(OkHttpClient, MoshiConverterFactory, RxJavaCallAdapterFactory)}. */
  public static Retrofit retrofit(AtomNetworkModule instance,
      OkHttpClient okHttpClient,
      MoshiConverterFactory moshiConverterFactory,
      RxJavaCallAdapterFactory rxJavaCallAdapterFactory) {
    // A null return from the module method becomes a NullPointerException with this message
    // instead of a null Retrofit reaching callers.
    return Preconditions.checkNotNull(
        instance.retrofit(okHttpClient, moshiConverterFactory, rxJavaCallAdapterFactory), 
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
