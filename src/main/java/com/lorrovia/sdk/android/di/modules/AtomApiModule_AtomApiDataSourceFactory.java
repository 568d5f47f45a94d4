/*
 * Adapts AtomApiModule's data-source method to a Provider. get() pulls an AtomApi from the wrapped
 * provider and passes it to the module. The static proxy turns a null result into a
 * NullPointerException with a fixed message. Each get() calls the module again; caching comes only
 * from the DoubleCheck wrapper the component puts around this factory.
 */
package com.lorrovia.sdk.android.di.modules;

import com.lorrovia.sdk.android.data.AtomApi;
import com.lorrovia.sdk.android.data.remote.AtomApiDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AtomApiModule_AtomApiDataSourceFactory implements Factory<AtomApiDataSource> {
  private final AtomApiModule module;

  private final Provider<AtomApi> atomApiProvider;

  public AtomApiModule_AtomApiDataSourceFactory(AtomApiModule module, 
      Provider<AtomApi> atomApiProvider) {  
    this.module = module;
    this.atomApiProvider = atomApiProvider;
  }

  @Override
  public AtomApiDataSource get() {  
    return atomApiDataSource(module, atomApiProvider.get());
  }

  public static AtomApiModule_AtomApiDataSourceFactory create(AtomApiModule module, 
      Provider<AtomApi> atomApiProvider) {
    return new AtomApiModule_AtomApiDataSourceFactory(module, atomApiProvider);
  }

  /** Proxies {@link AtomApiModule#atomApiDataSource(AtomApi)}. */
  public static AtomApiDataSource atomApiDataSource(AtomApiModule instance,
      AtomApi atomApi) {
    return Preconditions.checkNotNull(
        instance.atomApiDataSource(atomApi), 
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
