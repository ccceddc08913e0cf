/*
 * Builds DiscoveryRepositoryImpl for Dagger from providers of a BleScanner, a BleAdvertiser and
 * EncryptedPrefs. The factory holds the providers unresolved; get() asks each one once, in
 * scanner, advertiser, prefs order, and newInstance passes the three results straight to the
 * repository constructor.
 */
package com.android.airlink.data.repository;

import com.android.airlink.core.bluetooth.BleAdvertiser;
import com.android.airlink.core.bluetooth.BleScanner;
import com.android.airlink.core.storage.prefs.EncryptedPrefs;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DiscoveryRepositoryImpl_Factory implements Factory<DiscoveryRepositoryImpl> {
  private final Provider<BleScanner> bleScannerProvider;

  private final Provider<BleAdvertiser> bleAdvertiserProvider;

  private final Provider<EncryptedPrefs> encryptedPrefsProvider;

  /**
   * Assignment only; a null provider is not detected here but would fail once get() dereferences
   * it.
   */
  public DiscoveryRepositoryImpl_Factory(Provider<BleScanner> bleScannerProvider,
      Provider<BleAdvertiser> bleAdvertiserProvider,
      Provider<EncryptedPrefs> encryptedPrefsProvider) {
    this.bleScannerProvider = bleScannerProvider;
    this.bleAdvertiserProvider = bleAdvertiserProvider;
    this.encryptedPrefsProvider = encryptedPrefsProvider;
  }

  @Override
  public DiscoveryRepositoryImpl get() {
    return newInstance(bleScannerProvider.get(), bleAdvertiserProvider.get(), encryptedPrefsProvider.get());
  }

  public static DiscoveryRepositoryImpl_Factory create(
      Provider<BleScanner> bleScannerProvider, Provider<BleAdvertiser> bleAdvertiserProvider,
      Provider<EncryptedPrefs> encryptedPrefsProvider) {
    return new DiscoveryRepositoryImpl_Factory(bleScannerProvider, bleAdvertiserProvider, encryptedPrefsProvider);
  }

  public static DiscoveryRepositoryImpl newInstance(BleScanner bleScanner,
      BleAdvertiser bleAdvertiser, EncryptedPrefs encryptedPrefs) {
    // A new repository is constructed on every call; any sharing of the scanner, advertiser or
    // prefs depends on the providers passed in.
    return new DiscoveryRepositoryImpl(bleScanner, bleAdvertiser, encryptedPrefs);
  }
}
