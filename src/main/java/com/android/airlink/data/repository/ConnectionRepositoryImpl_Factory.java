/*
 * Creates ConnectionRepositoryImpl for Dagger from a WifiDirectManager provider and a
 * LocalWifiHelper provider; get() resolves both, in that order, and passes them to newInstance,
 * which calls the repository constructor.
 */
package com.android.airlink.data.repository;

import com.android.airlink.core.wifi.LocalWifiHelper;
import com.android.airlink.core.wifi.WifiDirectManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ConnectionRepositoryImpl_Factory implements Factory<ConnectionRepositoryImpl> {
  private final Provider<WifiDirectManager> wifiDirectManagerProvider;

  private final Provider<LocalWifiHelper> localWifiHelperProvider;

  /**
   * Only stores the two providers; resolution waits until get().
   */
  public ConnectionRepositoryImpl_Factory(Provider<WifiDirectManager> wifiDirectManagerProvider,
      Provider<LocalWifiHelper> localWifiHelperProvider) {
    this.wifiDirectManagerProvider = wifiDirectManagerProvider;
    this.localWifiHelperProvider = localWifiHelperProvider;
  }

  @Override
  public ConnectionRepositoryImpl get() {
    // Each call yields a new repository object, built around whatever instances the two providers
    // return at that moment.
    return newInstance(wifiDirectManagerProvider.get(), localWifiHelperProvider.get());
  }

  public static ConnectionRepositoryImpl_Factory create(
      Provider<WifiDirectManager> wifiDirectManagerProvider,
      Provider<LocalWifiHelper> localWifiHelperProvider) {
    return new ConnectionRepositoryImpl_Factory(wifiDirectManagerProvider, localWifiHelperProvider);
  }

  public static ConnectionRepositoryImpl newInstance(WifiDirectManager wifiDirectManager,
      LocalWifiHelper localWifiHelper) {
    return new ConnectionRepositoryImpl(wifiDirectManager, localWifiHelper);
  }
}
