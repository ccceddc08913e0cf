/*
 * Dagger factory for KeyModule's map entry: get() boxes the value of the static provide(), which
 * forwards to KeyModule.provide() and so always returns true.
 */
package com.android.airlink.feature.receive;

import dagger.internal.Factory;

public final class ReceiveViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ReceiveViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The factory has no state, so every caller gets the same instance, created when the holder
    // class is first initialized.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ReceiveViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ReceiveViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ReceiveViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
