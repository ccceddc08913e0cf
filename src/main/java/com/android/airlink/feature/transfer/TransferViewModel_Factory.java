/*
 * Builds TransferViewModel for Dagger from three providers held in final fields. get() asks each
 * provider for a value in the order transfer repository, discovery repository, bump detector, then
 * passes them to newInstance, which calls the constructor. create only wraps the providers, so no
 * dependency is resolved until get() runs.
 */
package com.android.airlink.feature.transfer;

import com.android.airlink.domain.repository.DiscoveryRepository;
import com.android.airlink.domain.repository.TransferRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TransferViewModel_Factory implements Factory<TransferViewModel> {
  private final Provider<TransferRepository> transferRepositoryProvider;

  private final Provider<DiscoveryRepository> discoveryRepositoryProvider;

  private final Provider<BumpDetector> bumpDetectorProvider;

  public TransferViewModel_Factory(Provider<TransferRepository> transferRepositoryProvider,
      Provider<DiscoveryRepository> discoveryRepositoryProvider,
      Provider<BumpDetector> bumpDetectorProvider) {
    this.transferRepositoryProvider = transferRepositoryProvider;
    this.discoveryRepositoryProvider = discoveryRepositoryProvider;
    this.bumpDetectorProvider = bumpDetectorProvider;
  }

  @Override
  public TransferViewModel get() {
    // Each call constructs a fresh view model. Whether the repositories and detector are shared
    // between view models depends on how their providers are scoped.
    return newInstance(transferRepositoryProvider.get(), discoveryRepositoryProvider.get(), bumpDetectorProvider.get());
  }

  public static TransferViewModel_Factory create(
      Provider<TransferRepository> transferRepositoryProvider,
      Provider<DiscoveryRepository> discoveryRepositoryProvider,
      Provider<BumpDetector> bumpDetectorProvider) {
    return new TransferViewModel_Factory(transferRepositoryProvider, discoveryRepositoryProvider, bumpDetectorProvider);
  }

  public static TransferViewModel newInstance(TransferRepository transferRepository,
      DiscoveryRepository discoveryRepository, BumpDetector bumpDetector) {
    return new TransferViewModel(transferRepository, discoveryRepository, bumpDetector);
  }
}
