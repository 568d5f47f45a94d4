/*
 * Dagger factory for the RxJava call adapter binding. get() forwards straight to the static proxy,
 * which calls the module method and rejects a null result; it keeps only the module and no
 * previous result.
 */
package com.lorrovia.sdk.android.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

/**
 * Has no dependencies; the module call repeats on every get().
 */
public final class AtomNetworkModule_RxJavaCallAdapterFactoryFactory implements Factory<RxJavaCallAdapterFactory> {
  private final AtomNetworkModule module;

  public AtomNetworkModule_RxJavaCallAdapterFactoryFactory(AtomNetworkModule module) {  
    this.module = module;
  }

  @Override
  public RxJavaCallAdapterFactory get() {  
    return rxJavaCallAdapterFactory(module);
  }

  public static AtomNetworkModule_RxJavaCallAdapterFactoryFactory create(AtomNetworkModule module) {
    return new AtomNetworkModule_RxJavaCallAdapterFactoryFactory(module);
  }

  /** Proxies {@link AtomNetworkModule#rxJavaCallAdapterFactory()}. */
  public static RxJavaCallAdapterFactory rxJavaCallAdapterFactory(AtomNetworkModule instance) {
    // A null adapter factory turns into a NullPointerException here rather than being returned to
    // the caller of get().
    return Preconditions.checkNotNull(
        instance.rxJavaCallAdapterFactory(), 
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
