/*
 * Assembles a NearbyConnectionCoordinator for Dagger from four providers, for a BleAdvertiser, a
 * BleSignalClient, a WifiDirectManager and a WifiStationConnector. The constructor and create only
 * store the providers, and nothing is resolved until get(). That method asks each provider once
 * and forwards the four results to newInstance, the single place that calls the coordinator
 * constructor.
 */
package com.android.airlink.data.connection;

import com.android.airlink.core.bluetooth.BleAdvertiser;
import com.android.airlink.core.bluetooth.BleSignalClient;
import com.android.airlink.core.wifi.WifiDirectManager;
import com.android.airlink.core.wifi.WifiStationConnector;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NearbyConnectionCoordinator_Factory implements Factory<NearbyConnectionCoordinator> {
  private final Provider<BleAdvertiser> bleAdvertiserProvider;

  private final Provider<BleSignalClient> bleSignalClientProvider;

  private final Provider<WifiDirectManager> wifiDirectManagerProvider;

  private final Provider<WifiStationConnector> wifiStationConnectorProvider;

  /**
   * The providers are kept unresolved, so each dependency is created or fetched only when a
   * coordinator is actually requested.
   */
  public NearbyConnectionCoordinator_Factory(Provider<BleAdvertiser> bleAdvertiserProvider,
      Provider<BleSignalClient> bleSignalClientProvider,
      Provider<WifiDirectManager> wifiDirectManagerProvider,
      Provider<WifiStationConnector> wifiStationConnectorProvider) {
    this.bleAdvertiserProvider = bleAdvertiserProvider;
    this.bleSignalClientProvider = bleSignalClientProvider;
    this.wifiDirectManagerProvider = wifiDirectManagerProvider;
    this.wifiStationConnectorProvider = wifiStationConnectorProvider;
  }

  @Override
  public NearbyConnectionCoordinator get() {
    // Providers are queried left to right in constructor order; if one throws, the later providers
    // are not called and no coordinator is built.
    return newInstance(bleAdvertiserProvider.get(), bleSignalClientProvider.get(), wifiDirectManagerProvider.get(), wifiStationConnectorProvider.get());
  }

  public static NearbyConnectionCoordinator_Factory create(
      Provider<BleAdvertiser> bleAdvertiserProvider,
      Provider<BleSignalClient> bleSignalClientProvider,
      Provider<WifiDirectManager> wifiDirectManagerProvider,
      Provider<WifiStationConnector> wifiStationConnectorProvider) {
    return new NearbyConnectionCoordinator_Factory(bleAdvertiserProvider, bleSignalClientProvider, wifiDirectManagerProvider, wifiStationConnectorProvider);
  }

  public static NearbyConnectionCoordinator newInstance(BleAdvertiser bleAdvertiser,
      BleSignalClient bleSignalClient, WifiDirectManager wifiDirectManager,
      WifiStationConnector wifiStationConnector) {
    // A new coordinator is constructed on every call, whether it comes through get() or from
    // callers that pass ready-made dependencies.
    return new NearbyConnectionCoordinator(bleAdvertiser, bleSignalClient, wifiDirectManager, wifiStationConnector);
  }
}
