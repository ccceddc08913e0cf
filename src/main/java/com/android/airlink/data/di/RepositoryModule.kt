/*
 * Maps each domain repository interface to its data-layer implementation so Hilt can inject the
 * interface anywhere in the app. Each @Binds method ties one implementation to one interface in
 * the application-wide SingletonComponent, and Dagger generates the wiring, so these abstract
 * methods are never called directly.
 */
package com.android.airlink.data.di

import com.android.airlink.data.repository.ConnectionRepositoryImpl
import com.android.airlink.data.repository.DiscoveryRepositoryImpl
import com.android.airlink.data.repository.HistoryRepositoryImpl
import com.android.airlink.data.repository.ProfileRepositoryImpl
import com.android.airlink.data.repository.TransferRepositoryImpl
import com.android.airlink.domain.repository.ConnectionRepository
import com.android.airlink.domain.repository.DiscoveryRepository
import com.android.airlink.domain.repository.HistoryRepository
import com.android.airlink.domain.repository.ProfileRepository
import com.android.airlink.domain.repository.TransferRepository

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryModule {

    @Binds
    abstract fun bindDiscoveryRepository(impl: DiscoveryRepositoryImpl): DiscoveryRepository

    @Binds
    abstract fun bindConnectionRepository(impl: ConnectionRepositoryImpl): ConnectionRepository

    @Binds
    abstract fun bindTransferRepository(impl: TransferRepositoryImpl): TransferRepository

    @Binds
    abstract fun bindProfileRepository(impl: ProfileRepositoryImpl): ProfileRepository

    @Binds
    abstract fun bindHistoryRepository(impl: HistoryRepositoryImpl): HistoryRepository
}
