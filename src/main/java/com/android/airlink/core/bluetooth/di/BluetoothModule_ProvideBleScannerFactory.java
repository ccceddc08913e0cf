/*
 * Connects Dagger to BluetoothModule.INSTANCE.provideBleScanner. get() fetches a Context from the
 * provider and passes it through the static provideBleScanner, which adds a null check on the
 * module's result.
 */
package com.android.airlink.core.bluetooth.di;

import android.content.Context;

import com.android.airlink.core.bluetooth.BleScanner;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BluetoothModule_ProvideBleScannerFactory implements Factory<BleScanner> {
  private final Provider<Context> contextProvider;

  public BluetoothModule_ProvideBleScannerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BleScanner get() {
    return provideBleScanner(contextProvider.get());
  }

  public static BluetoothModule_ProvideBleScannerFactory create(Provider<Context> contextProvider) {
    return new BluetoothModule_ProvideBleScannerFactory(contextProvider);
  }

  public static BleScanner provideBleScanner(Context context) {
    // checkNotNullFromProvides throws if the module method returns null, so callers never receive
    // a null BleScanner.
    return Preconditions.checkNotNullFromProvides(BluetoothModule.INSTANCE.provideBleScanner(context));
  }
}
