/*
 * Builds TransferRepositoryImpl for Dagger from five dependencies: an Android Context, a
 * CryptoEngine, EncryptedPrefs, a NearbyConnectionCoordinator and a HistoryRepository. The
 * providers are only stored at construction. get() resolves all five in declaration order, and
 * newInstance hands them, in the same order, to the repository constructor. HistoryRepository is
 * requested by its domain interface type, so whichever implementation the provider returns is the
 * one the repository receives.
 */
package com.android.airlink.data.repository;

import android.content.Context;

import com.android.airlink.core.crypto.CryptoEngine;
import com.android.airlink.core.storage.prefs.EncryptedPrefs;
import com.android.airlink.data.connection.NearbyConnectionCoordinator;
import com.android.airlink.domain.repository.HistoryRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TransferRepositoryImpl_Factory implements Factory<TransferRepositoryImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<CryptoEngine> cryptoEngineProvider;

  private final Provider<EncryptedPrefs> encryptedPrefsProvider;

  private final Provider<NearbyConnectionCoordinator> connectionCoordinatorProvider;

  private final Provider<HistoryRepository> historyRepositoryProvider;

  /**
   * No provider is queried here, so constructing the factory does not trigger creation of the
   * context, crypto, storage, connection or history objects.
   */
  public TransferRepositoryImpl_Factory(Provider<Context> contextProvider,
      Provider<CryptoEngine> cryptoEngineProvider,
      Provider<EncryptedPrefs> encryptedPrefsProvider,
      Provider<NearbyConnectionCoordinator> connectionCoordinatorProvider,
      Provider<HistoryRepository> historyRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.cryptoEngineProvider = cryptoEngineProvider;
    this.encryptedPrefsProvider = encryptedPrefsProvider;
    this.connectionCoordinatorProvider = connectionCoordinatorProvider;
    this.historyRepositoryProvider = historyRepositoryProvider;
  }

  @Override
  public TransferRepositoryImpl get() {
    // Every call produces a new TransferRepositoryImpl; if any provider throws, the providers
    // after it in this argument list are skipped and no repository is built.
    return newInstance(contextProvider.get(), cryptoEngineProvider.get(), encryptedPrefsProvider.get(), connectionCoordinatorProvider.get(), historyRepositoryProvider.get());
  }

  public static TransferRepositoryImpl_Factory create(Provider<Context> contextProvider,
      Provider<CryptoEngine> cryptoEngineProvider,
      Provider<EncryptedPrefs> encryptedPrefsProvider,
      Provider<NearbyConnectionCoordinator> connectionCoordinatorProvider,
      Provider<HistoryRepository> historyRepositoryProvider) {
    return new TransferRepositoryImpl_Factory(contextProvider, cryptoEngineProvider, encryptedPrefsProvider, connectionCoordinatorProvider, historyRepositoryProvider);
  }

  /**
   * Static entry point that bypasses the providers, for code that already holds all five
   * dependencies.
   */
  public static TransferRepositoryImpl newInstance(Context context, CryptoEngine cryptoEngine,
      EncryptedPrefs encryptedPrefs, NearbyConnectionCoordinator connectionCoordinator,
      HistoryRepository historyRepository) {
    return new TransferRepositoryImpl(context, cryptoEngine, encryptedPrefs, connectionCoordinator, historyRepository);
  }
}
