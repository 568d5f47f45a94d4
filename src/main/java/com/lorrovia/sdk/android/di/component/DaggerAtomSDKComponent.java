/*
 * Wires the SDK's object graph. The Builder gathers the three modules. initialize chains one
 * provider per dependency, from the logger and cache file up through Retrofit, the API and its
 * data source. injectAtom then gives an AtomManager a repository built on that data source. Each
 * provider is wrapped in DoubleCheck, so each value in the chain is made at most once per
 * component and then shared; a second component builds its own client, cache and Retrofit.
 */
package com.lorrovia.sdk.android.di.component;

import android.content.Context;

import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.AtomManager_MembersInjector;
import com.lorrovia.sdk.android.data.AtomApi;
import com.lorrovia.sdk.android.data.remote.AtomApiDataSource;
import com.lorrovia.sdk.android.data.remote.AtomRepository;
import com.lorrovia.sdk.android.di.modules.AtomApiModule;
import com.lorrovia.sdk.android.di.modules.AtomApiModule_AtomApiDataSourceFactory;
import com.lorrovia.sdk.android.di.modules.AtomApiModule_AtomApiFactory;
import com.lorrovia.sdk.android.di.modules.AtomApplicationModule;
import com.lorrovia.sdk.android.di.modules.AtomApplicationModule_ContextFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_CacheFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_CacheFileFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_HttpLoggingInterceptorFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_InterceptorFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_LoggerFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_MoshiConverterFactoryFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_OkHttpClientFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_RetrofitFactory;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule_RxJavaCallAdapterFactoryFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.io.File;

import javax.inject.Provider;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

public final class DaggerAtomSDKComponent implements AtomSDKComponent {
  /**
   * Feeds the logging interceptor. Like the other provider fields, it is assigned once in
   * initialize and only read afterwards.
   */
  private Provider<HttpLoggingInterceptor.Logger> loggerProvider;

  private Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider;

  private Provider<Context> contextProvider;

  private Provider<File> cacheFileProvider;

  private Provider<Cache> cacheProvider;

  private Provider<Interceptor> interceptorProvider;

  private Provider<OkHttpClient> okHttpClientProvider;

  private Provider<MoshiConverterFactory> moshiConverterFactoryProvider;

  private Provider<RxJavaCallAdapterFactory> rxJavaCallAdapterFactoryProvider;

  private Provider<Retrofit> retrofitProvider;

  private Provider<AtomApi> atomApiProvider;

  private Provider<AtomApiDataSource> atomApiDataSourceProvider;

  private DaggerAtomSDKComponent(AtomNetworkModule atomNetworkModuleParam,
      AtomApplicationModule atomApplicationModuleParam,
      AtomApiModule atomApiModuleParam) {
    initialize(atomNetworkModuleParam, atomApplicationModuleParam, atomApiModuleParam);

  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here. Each provider is passed into factories created after it, so moving a line
   * above the field it reads would hand a null provider to a factory, failing on the first get().
   * Nothing is built at this point; values are created lazily on the first get() down the chain.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final AtomNetworkModule atomNetworkModuleParam,
      final AtomApplicationModule atomApplicationModuleParam,
      final AtomApiModule atomApiModuleParam) {
    this.loggerProvider = DoubleCheck.provider(AtomNetworkModule_LoggerFactory.create(atomNetworkModuleParam)); 

    this.httpLoggingInterceptorProvider = DoubleCheck.provider(AtomNetworkModule_HttpLoggingInterceptorFactory.create(atomNetworkModuleParam, loggerProvider)); 

    this.contextProvider = DoubleCheck.provider(AtomApplicationModule_ContextFactory.create(atomApplicationModuleParam)); 

    this.cacheFileProvider = DoubleCheck.provider(AtomNetworkModule_CacheFileFactory.create(atomNetworkModuleParam, contextProvider)); 

    this.cacheProvider = DoubleCheck.provider(AtomNetworkModule_CacheFactory.create(atomNetworkModuleParam, cacheFileProvider)); 

    this.interceptorProvider = DoubleCheck.provider(AtomNetworkModule_InterceptorFactory.create(atomNetworkModuleParam)); 

    // The client depends on three earlier providers. Its first get() therefore also creates the
    // logger, logging interceptor, cache directory, cache and timeout interceptor.
    this.okHttpClientProvider = DoubleCheck.provider(AtomNetworkModule_OkHttpClientFactory.create(atomNetworkModuleParam, httpLoggingInterceptorProvider, cacheProvider, interceptorProvider)); 

    this.moshiConverterFactoryProvider = DoubleCheck.provider(AtomNetworkModule_MoshiConverterFactoryFactory.create(atomNetworkModuleParam)); 

    this.rxJavaCallAdapterFactoryProvider = DoubleCheck.provider(AtomNetworkModule_RxJavaCallAdapterFactoryFactory.create(atomNetworkModuleParam)); 

    this.retrofitProvider = DoubleCheck.provider(AtomNetworkModule_RetrofitFactory.create(atomNetworkModuleParam, okHttpClientProvider, moshiConverterFactoryProvider, rxJavaCallAdapterFactoryProvider)); 

    // Retrofit feeds the API and the API feeds the data source, so asking for the data source
    // builds the whole network stack on first use.
    this.atomApiProvider = DoubleCheck.provider(AtomApiModule_AtomApiFactory.create(atomApiModuleParam, retrofitProvider)); 

    this.atomApiDataSourceProvider = DoubleCheck.provider(AtomApiModule_AtomApiDataSourceFactory.create(atomApiModuleParam, atomApiProvider)); 

  }

  /**
   * Not memoized: each call makes a new AtomRepository, yet all of them share the one data source
   * held by the DoubleCheck provider.
   */
  private AtomRepository getAtomRepository() {
    return new AtomRepository(atomApiDataSourceProvider.get());
  }

  /**
   * Sets the repository on the given AtomManager and returns that same instance.
   */
  private AtomManager injectAtomManager(AtomManager instance) {
    AtomManager_MembersInjector.injectAtomRepository(instance, getAtomRepository());
    return instance;
  }

  @Override
  public void injectAtom(AtomManager atomManager) {
    injectAtomManager(atomManager);
  }

  /**
   * Collects module instances. Each setter rejects null with a NullPointerException through
   * checkNotNull.
   */
  public static final class Builder {
    private AtomNetworkModule atomNetworkModule;

    private AtomApplicationModule atomApplicationModule;

    private AtomApiModule atomApiModule;

    private Builder() {
    }

    public Builder atomNetworkModule(AtomNetworkModule atomNetworkModule) {
      this.atomNetworkModule = Preconditions.checkNotNull(atomNetworkModule);
      return this;
    }

    public Builder atomApplicationModule(AtomApplicationModule atomApplicationModule) {
      this.atomApplicationModule = Preconditions.checkNotNull(atomApplicationModule);
      return this;
    }

    public Builder atomApiModule(AtomApiModule atomApiModule) {
      this.atomApiModule = Preconditions.checkNotNull(atomApiModule);
      return this;
    }

    /**
     * Network and API modules fall back to fresh default instances, but the application module has
     * no default, so build() throws IllegalStateException if it was never set. For example,
     * builder().atomNetworkModule(m).build() fails, while adding atomApplicationModule(...)
     * succeeds with a default API module.
     */
    public AtomSDKComponent build() {
      if (atomNetworkModule == null) {
        this.atomNetworkModule = new AtomNetworkModule();
      }
      Preconditions.checkBuilderRequirement(atomApplicationModule, AtomApplicationModule.class);
      if (atomApiModule == null) {
        this.atomApiModule = new AtomApiModule();
      }
      return new DaggerAtomSDKComponent(atomNetworkModule, atomApplicationModule, atomApiModule);
    }
  }
}
