/*
 * Builds SettingsViewModel instances for Dagger from a single ProfileRepository provider. Each
 * get() asks the provider for a repository and passes it to the constructor, while the static
 * create and newInstance methods build the factory or the view model directly.
 */
package com.android.airlink.feature.settings;

import com.android.airlink.domain.repository.ProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * The {@link Factory} class used for injecting the {@code HiltViewModel} constructor.
 */
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<ProfileRepository> profileRepositoryProvider;

  public SettingsViewModel_Factory(Provider<ProfileRepository> profileRepositoryProvider) {
    this.profileRepositoryProvider = profileRepositoryProvider;
  }

  @Override
  public SettingsViewModel get() {
    // The provider is asked on every call, so whether separate view models share a
    // ProfileRepository depends on that repository's own binding scope.
    return newInstance(profileRepositoryProvider.get());
  }

  public static SettingsViewModel_Factory create(
      Provider<ProfileRepository> profileRepositoryProvider) {
    return new SettingsViewModel_Factory(profileRepositoryProvider);
  }

  public static SettingsViewModel newInstance(ProfileRepository profileRepository) {
    return new SettingsViewModel(profileRepository);
  }
}
