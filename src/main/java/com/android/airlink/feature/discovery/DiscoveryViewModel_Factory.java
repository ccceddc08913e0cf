/*
 * Builds DiscoveryViewModel instances for Dagger by holding two providers and, on each get(),
 * pulling a DiscoveryRepository and a ProfileRepository and passing them in that order to the view
 * model's constructor. The static create and newInstance methods let other code build the factory
 * or the view model directly.
 */
package com.android.airlink.feature.discovery;

import com.android.airlink.domain.repository.DiscoveryRepository;
import com.android.airlink.domain.repository.ProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * The {@link Factory} class used for injecting the {@code HiltViewModel} constructor.
 */
public final class DiscoveryViewModel_Factory implements Factory<DiscoveryViewModel> {
  private final Provider<DiscoveryRepository> discoveryRepositoryProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  public DiscoveryViewModel_Factory(Provider<DiscoveryRepository> discoveryRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider) {
    this.discoveryRepositoryProvider = discoveryRepositoryProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
  }

  @Override
  public DiscoveryViewModel get() {
    // Both providers are asked again on every call, so whether two view models share a repository
    // depends on how that repository is scoped in its own binding, not on this factory.
    return newInstance(discoveryRepositoryProvider.get(), profileRepositoryProvider.get());
  }

  public static DiscoveryViewModel_Factory create(
      Provider<DiscoveryRepository> discoveryRepositoryProvider,
      Provider<ProfileRepository> profileRepositoryProvider) {
    return new DiscoveryViewModel_Factory(discoveryRepositoryProvider, profileRepositoryProvider);
  }

  public static DiscoveryViewModel newInstance(DiscoveryRepository discoveryRepository,
      ProfileRepository profileRepository) {
    return new DiscoveryViewModel(discoveryRepository, profileRepository);
  }
}
