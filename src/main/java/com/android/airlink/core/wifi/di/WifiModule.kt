package com.android.airlink.core.wifi.di

import android.content.Context
import com.android.airlink.core.wifi.LocalWifiHelper
import com.android.airlink.core.wifi.WifiDirectManager
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton

@Module
object WifiModule {
    @Provides
    @Singleton
    fun provideLocalWifiHelper(
        @ApplicationContext context: Context
    ): LocalWifiHelper {
        return LocalWifiHelper(context)
    }

    @Provides
    @Singleton
    fun provideWifiDirectManager(
        @ApplicationContext context: Context
    ): WifiDirectManager {
        return WifiDirectManager(context)
    }
}
