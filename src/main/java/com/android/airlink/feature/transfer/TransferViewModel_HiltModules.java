/*
 * Enters TransferViewModel into two Dagger maps under its class key. BindsModule binds it as a
 * ViewModel, and KeyModule stores true under the same key.
 */
package com.android.airlink.feature.transfer;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TransferViewModel_HiltModules {
  private TransferViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TransferViewModel.class)
    public abstract ViewModel binds(TransferViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TransferViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
