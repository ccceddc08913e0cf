/*
 * Supplies LocalWifiHelper through the WifiModule provides method rather than by calling the
 * helper's constructor directly; get() resolves a Context from the stored provider and routes it
 * through the static provideLocalWifiHelper, which also checks the module's result.
 */
package com.android.airlink.core.wifi.di;

import android.content.Context;

import com.android.airlink.core.wifi.LocalWifiHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WifiModule_ProvideLocalWifiHelperFactory implements Factory<LocalWifiHelper> {
    private final Provider<Context> contextProvider;

    public WifiModule_ProvideLocalWifiHelperFactory(Provider<Context> provider) {
        this.contextProvider = provider;
    }

    @Override // javax.inject.Provider
    public LocalWifiHelper get() {
        return provideLocalWifiHelper(this.contextProvider.get());
    }

    public static WifiModule_ProvideLocalWifiHelperFactory create(Provider<Context> provider) {
        return new WifiModule_ProvideLocalWifiHelperFactory(provider);
    }

    public static LocalWifiHelper provideLocalWifiHelper(Context context) {
        // Throws NullPointerException if the module method returns null, so callers of get() never
        // receive a null helper.
        return Preconditions.checkNotNullFromProvides(WifiModule.INSTANCE.provideLocalWifiHelper(context));
    }
}
