/*
 * Creates ProfileRepositoryImpl for Dagger by pairing an EncryptedPrefs provider with a
 * CryptoEngine provider; get() resolves the prefs first, then the crypto engine, and newInstance
 * constructs the repository with them in that order.
 */
package com.android.airlink.data.repository;

import com.android.airlink.core.crypto.CryptoEngine;
import com.android.airlink.core.storage.prefs.EncryptedPrefs;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileRepositoryImpl_Factory implements Factory<ProfileRepositoryImpl> {
  private final Provider<EncryptedPrefs> encryptedPrefsProvider;

  private final Provider<CryptoEngine> cryptoEngineProvider;

  public ProfileRepositoryImpl_Factory(Provider<EncryptedPrefs> encryptedPrefsProvider,
      Provider<CryptoEngine> cryptoEngineProvider) {
    this.encryptedPrefsProvider = encryptedPrefsProvider;
    this.cryptoEngineProvider = cryptoEngineProvider;
  }

  @Override
  public ProfileRepositoryImpl get() {
    // If the EncryptedPrefs provider throws, the CryptoEngine provider is never asked and no
    // repository is built.
    return newInstance(encryptedPrefsProvider.get(), cryptoEngineProvider.get());
  }

  public static ProfileRepositoryImpl_Factory create(Provider<EncryptedPrefs> encryptedPrefsProvider,
      Provider<CryptoEngine> cryptoEngineProvider) {
    return new ProfileRepositoryImpl_Factory(encryptedPrefsProvider, cryptoEngineProvider);
  }

  /**
   * Static, so callers already holding both objects can skip the providers.
   */
  public static ProfileRepositoryImpl newInstance(EncryptedPrefs encryptedPrefs,
      CryptoEngine cryptoEngine) {
    return new ProfileRepositoryImpl(encryptedPrefs, cryptoEngine);
  }
}
