package com.android.airlink

import android.app.Application
import com.android.airlink.core.logging.AirLinkLogger
import dagger.hilt.android.HiltAndroidApp

/**
 * Main application class for AirLink.
 *
 * This class initializes Hilt for dependency injection and the AirLinkLogger for centralized logging.
 */
@HiltAndroidApp(Application::class)
class AirLinkApplication : Hilt_AirLinkApplication() {

    /**
     * Called when the application is starting.
     *
     * Performs the following actions:
     * - Calls super.onCreate()
     * - Initializes the AirLinkLogger with the debug status from BuildConfig
     */
    override fun onCreate() {
        super.onCreate()
        
        // Initialize AirLinkLogger with debug status from BuildConfig
        val isDebug = try {
            val clazz = Class.forName("com.android.airlink.BuildConfig")
            val debugField = clazz.getField("DEBUG")
            debugField.get(null) as Boolean
        } catch (e: Exception) {
            true // Default to true if BuildConfig can't be read
        }
        
        AirLinkLogger.init(isDebug)
    }
}
