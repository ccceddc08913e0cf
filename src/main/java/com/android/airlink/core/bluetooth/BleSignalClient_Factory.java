/*
 * Supplies BleSignalClient instances to Dagger: get() asks the Context provider for a value on
 * each call and passes it to newInstance, so each call builds a new client.
 */
package com.android.airlink.core.bluetooth;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BleSignalClient_Factory implements Factory<BleSignalClient> {
  private final Provider<Context> contextProvider;

  public BleSignalClient_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BleSignalClient get() {
    // The Context is resolved here rather than in the constructor, so the provider is queried once
    // per get() call.
    return newInstance(contextProvider.get());
  }

  public static BleSignalClient_Factory create(Provider<Context> contextProvider) {
    return new BleSignalClient_Factory(contextProvider);
  }

  public static BleSignalClient newInstance(Context context) {
    return new BleSignalClient(context);
  }
}
