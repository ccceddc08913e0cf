/*
 * Builds WifiStationConnector instances for Dagger: the Context provider is stored at construction
 * and queried only inside get(), which hands the resolved Context to newInstance to construct a
 * new connector on every call.
 */
package com.android.airlink.core.wifi;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WifiStationConnector_Factory implements Factory<WifiStationConnector> {
  private final Provider<Context> contextProvider;

  public WifiStationConnector_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WifiStationConnector get() {
    return newInstance(contextProvider.get());
  }

  public static WifiStationConnector_Factory create(Provider<Context> contextProvider) {
    return new WifiStationConnector_Factory(contextProvider);
  }

  /**
   * Static, so code that already holds a Context can build a connector without a provider.
   */
  public static WifiStationConnector newInstance(Context context) {
    return new WifiStationConnector(context);
  }
}
