/*
 * Builds LocalWifiHelper instances for Dagger: the factory keeps a Context provider, and each
 * get() call resolves a Context from it and passes it to newInstance, which constructs a new
 * helper.
 */
package com.android.airlink.core.wifi;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocalWifiHelper_Factory implements Factory<LocalWifiHelper> {
  private final Provider<Context> contextProvider;

  public LocalWifiHelper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LocalWifiHelper get() {
    // The Context is resolved here, at request time, not when the factory is constructed.
    return newInstance(contextProvider.get());
  }

  public static LocalWifiHelper_Factory create(Provider<Context> contextProvider) {
    return new LocalWifiHelper_Factory(contextProvider);
  }

  public static LocalWifiHelper newInstance(Context context) {
    return new LocalWifiHelper(context);
  }
}
