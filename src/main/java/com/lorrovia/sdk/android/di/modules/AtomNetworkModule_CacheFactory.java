/*
 * Dagger factory for the OkHttp Cache. get() resolves the directory first, then passes it to the
 * module's cache method through the static proxy, which throws NullPointerException if the module
 * returns null.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

import javax.inject.Provider;

import okhttp3.Cache;

/**
 * Builds a new Cache over the directory from its provider on every get(); sharing comes from
 * the component's DoubleCheck wrapper.
 */
public final class AtomNetworkModule_CacheFactory implements Factory<Cache> {
  private final AtomNetworkModule module;

  private final Provider<File> cacheFileProvider;

  public AtomNetworkModule_CacheFactory(AtomNetworkModule module, 
      Provider<File> cacheFileProvider) {  
    this.module = module;
    this.cacheFileProvider = cacheFileProvider;
  }

  @Override
  public Cache get() {  
    // The directory provider is called on every get(), so an unscoped directory binding is
    // recomputed each time before the module runs.
    return cache(module, cacheFileProvider.get());
  }

  public static AtomNetworkModule_CacheFactory create(AtomNetworkModule module, 
      Provider<File> cacheFileProvider) {
    return new AtomNetworkModule_CacheFactory(module, cacheFileProvider);
  }

  /** Proxies {@link AtomNetworkModule#cache(File)}. */
  public static Cache cache(AtomNetworkModule instance,
      File cacheFile) {
    return Preconditions.checkNotNull(
        instance.cache(cacheFile), 
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
