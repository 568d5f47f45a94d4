/*
 * Supplies AtomApi by fetching a Retrofit from its provider on each get() and handing it to
 * AtomApiModule.atomApi. A null from the module raises NullPointerException with a fixed message
 * instead of reaching callers. Repeated creation is avoided only when the factory is wrapped, as
 * DaggerAtomSDKComponent does with DoubleCheck.
 */
package com.lorrovia.sdk.android.di.modules;

import com.lorrovia.sdk.android.data.AtomApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class AtomApiModule_AtomApiFactory implements Factory<AtomApi> {
  private final AtomApiModule module;

  private final Provider<Retrofit> retrofitProvider;

  public AtomApiModule_AtomApiFactory(AtomApiModule module,
      Provider<Retrofit> retrofitProvider) {  
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AtomApi get() {  
    return atomApi(module, retrofitProvider.get());
  }

  public static AtomApiModule_AtomApiFactory create(AtomApiModule module,
      Provider<Retrofit> retrofitProvider) {
    return new AtomApiModule_AtomApiFactory(module, retrofitProvider);
  }

  /** Proxies {@link AtomApiModule#atomApi(Retrofit)}. */
  public static AtomApi atomApi(AtomApiModule instance, Retrofit retrofit) {
    return Preconditions.checkNotNull(
        instance.atomApi(retrofit), 
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
