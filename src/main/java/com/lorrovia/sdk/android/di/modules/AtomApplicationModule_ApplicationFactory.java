/*
 * Exposes AtomApplicationModule.application() as a Provider of Application. get() asks the module
 * on every call, and the static proxy throws NullPointerException if the module returns null. It
 * takes no upstream providers; the module alone supplies the value.
 */
package com.lorrovia.sdk.android.di.modules;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AtomApplicationModule_ApplicationFactory implements Factory<Application> {
  private final AtomApplicationModule module;

  public AtomApplicationModule_ApplicationFactory(AtomApplicationModule module) {  
    this.module = module;
  }

  @Override
  public Application get() {  
    return application(module);
  }

  public static AtomApplicationModule_ApplicationFactory create(AtomApplicationModule module) {
    return new AtomApplicationModule_ApplicationFactory(module);
  }

  /** Proxies {@link AtomApplicationModule#application()}. */
  public static Application application(AtomApplicationModule instance) {
    return Preconditions.checkNotNull(
        instance.application(), 
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
