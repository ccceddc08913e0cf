package com.android.airlink.core.storage.prefs

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.android.airlink.core.logging.AirLinkLogger
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Device identity and user settings, kept in EncryptedSharedPreferences. Without AndroidKeyStore
 * (host JVM tests) the same keys are kept in plain preferences instead.
 */
@Singleton
class EncryptedPrefs @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val prefs: SharedPreferences by lazy {
        try {
            EncryptedSharedPreferences.create(
                FILE_NAME,
                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            AirLinkLogger.w(TAG, "Encrypted preferences unavailable, using plain ones: ${e.message}")
            context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        }
    }

    /** Made on first use and kept from then on. */
    @Synchronized
    fun getDeviceId(): String = prefs.getString(KEY_DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    fun getDeviceName(): String = prefs.getString(KEY_DEVICE_NAME, null) ?: (Build.MODEL ?: "Android Device")

    fun putDeviceName(name: String) = prefs.edit().putString(KEY_DEVICE_NAME, name).apply()

    fun getVisibilityMode(): String = prefs.getString(KEY_VISIBILITY, null) ?: "EVERYONE"

    fun putVisibilityMode(mode: String) = prefs.edit().putString(KEY_VISIBILITY, mode).apply()

    fun isOnboardingCompleted(): Boolean = prefs.getBoolean(KEY_ONBOARDING, false)

    fun putOnboardingCompleted(completed: Boolean) = prefs.edit().putBoolean(KEY_ONBOARDING, completed).apply()

    companion object {
        private const val TAG = "EncryptedPrefs"
        private const val FILE_NAME = "airlink_prefs"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_VISIBILITY = "visibility_mode"
        private const val KEY_ONBOARDING = "onboarding_completed"
    }
}
