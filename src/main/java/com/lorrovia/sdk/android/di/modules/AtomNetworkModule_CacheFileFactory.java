/*
 * Dagger factory for the cache directory. get() takes a Context from its provider and passes it to
 * the module's cacheFile method through the static proxy, whose null check throws
 * NullPointerException. The factory stores only the module and the provider, so no File is kept
 * here between calls.
 */
package com.lorrovia.sdk.android.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.io.File;

import javax.inject.Provider;

/**
 * Resolves the Context provider and asks the module for the cache directory on every get().
 */
public final class AtomNetworkModule_CacheFileFactory implements Factory<File> {
  private final AtomNetworkModule module;

  private final Provider<Context> contextProvider;

  public AtomNetworkModule_CacheFileFactory(AtomNetworkModule module, 
      Provider<Context> contextProvider) {  
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public File get() {  
    return cacheFile(module, contextProvider.get());
  }

  public static AtomNetworkModule_CacheFileFactory create(AtomNetworkModule module, 
      Provider<Context> contextProvider) {
    return new AtomNetworkModule_CacheFileFactory(module, contextProvider);
  }

  /** Proxies {@link AtomNetworkModule#cacheFile(Context)}. */
  public static File cacheFile(AtomNetworkModule instance,
      Context context) {
    // checkNotNull returns its argument unchanged when it is non-null, so the proxy adds only the
    // check.
    return Preconditions.checkNotNull(
        instance.cacheFile(context), 
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
