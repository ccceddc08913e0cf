/*
 * Fills the transferRepository field of a FileTransferService that already exists. injectMembers
 * asks the provider for a TransferRepository and hands it to the static injectTransferRepository,
 * which assigns it directly. That assignment only compiles if the field is not private and is
 * visible from this package.
 */
package com.android.airlink.core.notification;

import com.android.airlink.domain.repository.TransferRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FileTransferService_MembersInjector implements MembersInjector<FileTransferService> {
  private final Provider<TransferRepository> transferRepositoryProvider;

  public FileTransferService_MembersInjector(
      Provider<TransferRepository> transferRepositoryProvider) {
    this.transferRepositoryProvider = transferRepositoryProvider;
  }

  public static MembersInjector<FileTransferService> create(
      Provider<TransferRepository> transferRepositoryProvider) {
    return new FileTransferService_MembersInjector(transferRepositoryProvider);
  }

  @Override
  public void injectMembers(FileTransferService instance) {
    injectTransferRepository(instance, transferRepositoryProvider.get());
  }

  public static void injectTransferRepository(FileTransferService instance,
      TransferRepository transferRepository) {
    // This is a plain field write, so calling injectMembers again replaces the earlier repository
    // with whatever the provider returns now.
    instance.transferRepository = transferRepository;
  }
}
