/*
 * Registers ReceiveViewModel in two Dagger multibinding maps under one lazy class key. BindsModule
 * maps the key to the injected instance as a ViewModel, and KeyModule maps it to true so Hilt
 * lists the class as a view model.
 */
package com.android.airlink.feature.receive;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ReceiveViewModel_HiltModules {
  private ReceiveViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ReceiveViewModel.class)
    public abstract ViewModel binds(ReceiveViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ReceiveViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
