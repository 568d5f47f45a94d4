/*
 * Dagger factory for the Context binding. get() goes through the static context method, which
 * calls the module and throws NullPointerException with the given message if the module returns
 * null. The static create and context methods let generated code build the factory or call the
 * module without an instance.
 */
package com.lorrovia.sdk.android.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Exposes the module's Context as a binding. Each get() asks the module again; nothing is
 * cached here.
 */
public final class AtomApplicationModule_ContextFactory implements Factory<Context> {
  private final AtomApplicationModule module;

  public AtomApplicationModule_ContextFactory(AtomApplicationModule module) {  
    this.module = module;
  }

  @Override
  public Context get() {  
    return context(module);
  }

  public static AtomApplicationModule_ContextFactory create(AtomApplicationModule module) {
    return new AtomApplicationModule_ContextFactory(module);
  }

  /** Proxies {@link AtomApplicationModule#context()}. */
  public static Context context(AtomApplicationModule instance) {
    return Preconditions.checkNotNull(
        instance.context(), 
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
