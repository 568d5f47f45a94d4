/*
 * Declares the single injection entry point over the network, application and API modules. An
 * implementation fills an AtomManager's dependencies through injectAtom.
 */
package com.lorrovia.sdk.android.di.component;

import com.lorrovia.sdk.android.AtomManager;
import com.lorrovia.sdk.android.di.modules.AtomApiModule;
import com.lorrovia.sdk.android.di.modules.AtomApplicationModule;
import com.lorrovia.sdk.android.di.modules.AtomNetworkModule;

import dagger.Component;

@Component(modules = {AtomNetworkModule.class, AtomApplicationModule.class, AtomApiModule.class})
public interface AtomSDKComponent {

    void injectAtom(AtomManager atomManager);
}
