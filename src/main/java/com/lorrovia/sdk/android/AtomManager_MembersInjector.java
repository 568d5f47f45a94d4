/*
 * Fills the atomRepository field of an existing AtomManager for Dagger. create wraps a provider,
 * and injectMembers asks that provider for a repository on each call and writes it straight into
 * the field.
 */
package com.lorrovia.sdk.android;

import com.lorrovia.sdk.android.data.remote.AtomRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AtomManager_MembersInjector implements MembersInjector<AtomManager> {
    private final Provider<AtomRepository> atomRepositoryProvider;

    public AtomManager_MembersInjector(Provider<AtomRepository> atomRepositoryProvider) {
        this.atomRepositoryProvider = atomRepositoryProvider;
    }

    public static MembersInjector<AtomManager> create(
            Provider<AtomRepository> atomRepositoryProvider) {
        return new AtomManager_MembersInjector(atomRepositoryProvider);
    }

    @Override
    public void injectMembers(AtomManager instance) {
        // get() runs on every injection, so whether the repository instance is shared depends on
        // the provider's scope.
        injectAtomRepository(instance, atomRepositoryProvider.get());
    }

    public static void injectAtomRepository(AtomManager instance, AtomRepository atomRepository) {
        instance.atomRepository = atomRepository;
    }
}
