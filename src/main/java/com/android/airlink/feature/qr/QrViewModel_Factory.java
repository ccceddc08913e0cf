/*
 * Builds QrViewModel instances for Dagger from a single ProfileRepository provider. get() asks the
 * provider for a repository and hands it to the constructor, while the static create and
 * newInstance methods build the factory or the view model directly.
 */
package com.android.airlink.feature.qr;

import com.android.airlink.domain.repository.ProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * The {@link Factory} class used for injecting the {@code HiltViewModel} constructor.
 */
public final class QrViewModel_Factory implements Factory<QrViewModel> {
  private final Provider<ProfileRepository> profileRepositoryProvider;

  public QrViewModel_Factory(Provider<ProfileRepository> profileRepositoryProvider) {
    this.profileRepositoryProvider = profileRepositoryProvider;
  }

  @Override
  public QrViewModel get() {
    // The provider is asked again on every call, so whether repositories are shared depends on
    // that repository's own binding scope.
    return newInstance(profileRepositoryProvider.get());
  }

  public static QrViewModel_Factory create(Provider<ProfileRepository> profileRepositoryProvider) {
    return new QrViewModel_Factory(profileRepositoryProvider);
  }

  public static QrViewModel newInstance(ProfileRepository profileRepository) {
    return new QrViewModel(profileRepository);
  }
}
