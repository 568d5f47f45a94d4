/*
 * Both bindings return the Application given to the constructor, so an injected Context never
 * refers to an activity and stays valid for the whole process.
 */
package com.lorrovia.sdk.android.di.modules;

import android.app.Application;
import android.content.Context;

import dagger.Module;
import dagger.Provides;

/**
 * The host application, also bound as the Context of the graph.
 */
@Module
public class AtomApplicationModule {

    private final Application application;

    public AtomApplicationModule(Application application) {
        this.application = application;
    }

    @Provides
    Application application() {
        return application;
    }

    @Provides
    Context context() {
        return application;
    }
}
