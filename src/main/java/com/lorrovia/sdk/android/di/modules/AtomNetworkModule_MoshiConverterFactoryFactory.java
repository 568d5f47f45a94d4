/*
 * Supplies the Moshi converter factory for Retrofit. Each get() calls
 * AtomNetworkModule.moshiConverterFactory and rejects a null result with a NullPointerException
 * carrying a fixed message. Without its own upstream providers, it can be resolved in any order
 * relative to the rest of the graph.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.converter.moshi.MoshiConverterFactory;

public final class AtomNetworkModule_MoshiConverterFactoryFactory implements Factory<MoshiConverterFactory> {
  private final AtomNetworkModule module;

  public AtomNetworkModule_MoshiConverterFactoryFactory(AtomNetworkModule module) {  
    this.module = module;
  }

  @Override
  public MoshiConverterFactory get() {  
    return moshiConverterFactory(module);
  }

  public static AtomNetworkModule_MoshiConverterFactoryFactory create(AtomNetworkModule module) {
    return new AtomNetworkModule_MoshiConverterFactoryFactory(module);
  }

  /** Proxies {@link AtomNetworkModule#moshiConverterFactory()}. */
  public static MoshiConverterFactory moshiConverterFactory(AtomNetworkModule instance) {
    return Preconditions.checkNotNull(
        instance.moshiConverterFactory(), 
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
