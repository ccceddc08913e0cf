/*
 * Builds ReceiveViewModel instances for Dagger from a single TransferRepository provider. Each
 * get() asks the provider for a repository and passes it to the constructor, and the static create
 * and newInstance methods build the factory or the view model directly.
 */
package com.android.airlink.feature.receive;

import com.android.airlink.domain.repository.TransferRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * The {@link Factory} class used for injecting the {@code HiltViewModel} constructor.
 */
public final class ReceiveViewModel_Factory implements Factory<ReceiveViewModel> {
  private final Provider<TransferRepository> transferRepositoryProvider;

  public ReceiveViewModel_Factory(Provider<TransferRepository> transferRepositoryProvider) {
    this.transferRepositoryProvider = transferRepositoryProvider;
  }

  @Override
  public ReceiveViewModel get() {
    // The provider is resolved on every call, so reuse of one TransferRepository across view
    // models depends on how that repository is scoped where it is bound.
    return newInstance(transferRepositoryProvider.get());
  }

  public static ReceiveViewModel_Factory create(
      Provider<TransferRepository> transferRepositoryProvider) {
    return new ReceiveViewModel_Factory(transferRepositoryProvider);
  }

  public static ReceiveViewModel newInstance(TransferRepository transferRepository) {
    return new ReceiveViewModel(transferRepository);
  }
}
