/*
 * Supplies BumpDetector instances to Dagger. get() pulls a Context from the stored provider on
 * every call and passes it to newInstance, so each call builds a new detector.
 */
package com.android.airlink.feature.transfer;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BumpDetector_Factory implements Factory<BumpDetector> {
  private final Provider<Context> contextProvider;

  public BumpDetector_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BumpDetector get() {
    // The Context is fetched each time rather than cached, so the provider's scope decides whether
    // detectors share one Context.
    return newInstance(contextProvider.get());
  }

  public static BumpDetector_Factory create(Provider<Context> contextProvider) {
    return new BumpDetector_Factory(contextProvider);
  }

  public static BumpDetector newInstance(Context context) {
    return new BumpDetector(context);
  }
}
