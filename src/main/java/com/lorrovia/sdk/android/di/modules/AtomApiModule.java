/*
 * Neither binding is scoped, so each injection creates a new AtomApi proxy from the Retrofit named
 * atomSdk and a new data source around it.
 */
package com.lorrovia.sdk.android.di.modules;

import com.lorrovia.sdk.android.data.AtomApi;
import com.lorrovia.sdk.android.data.remote.AtomApiDataSource;
import com.lorrovia.sdk.android.data.remote.AtomRemoteDataSourceImpl;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;

import retrofit2.Retrofit;

/**
 * The Retrofit API and the data source that calls it.
 */
@Module
public class AtomApiModule {

    @Provides
    AtomApi atomApi(@Named("atomSdk") Retrofit retrofit) {
        return retrofit.create(AtomApi.class);
    }

    @Provides
    AtomApiDataSource atomApiDataSource(AtomApi atomApi) {
        return new AtomRemoteDataSourceImpl(atomApi);
    }
}
