package com.android.airlink.core.storage.db

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AirLinkDatabase =
        Room.databaseBuilder(context, AirLinkDatabase::class.java, "airlink.db").build()

    @Provides
    fun provideDao(database: AirLinkDatabase): AirLinkDao = database.airLinkDao()
}
