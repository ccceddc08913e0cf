/*
 * Serves the local device's identity and settings from encrypted preferences and the crypto
 * engine. The profile is rebuilt on each request. Visibility is also held in a state flow seeded
 * from preferences at construction, so observers see changes made through updateVisibilityMode
 * without rereading storage. Name and onboarding writes go only to preferences, so nothing is
 * notified when they change.
 */
package com.android.airlink.data.repository

import android.os.Build
import com.android.airlink.core.crypto.Base64Compat
import com.android.airlink.core.crypto.CryptoEngine
import com.android.airlink.core.storage.prefs.EncryptedPrefs
import com.android.airlink.domain.model.ConnectionType
import com.android.airlink.domain.model.Device
import com.android.airlink.domain.repository.ProfileRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class ProfileRepositoryImpl @Inject constructor(
    private val encryptedPrefs: EncryptedPrefs,
    private val cryptoEngine: CryptoEngine
) : ProfileRepository {

    private val _visibilityFlow = MutableStateFlow(encryptedPrefs.getVisibilityMode())

    override suspend fun getDeviceProfile(): Device {
        val keyPair = cryptoEngine.getOrCreateIdentityKeyPair()
        // The encoded public key is turned into the same Base64 string form that startBroadcasting
        // takes as publicKeyBase64.
        val pubKeyBase64 = Base64Compat.encode(keyPair.public.encoded)

        return Device(
            id = encryptedPrefs.getDeviceId(),
            name = encryptedPrefs.getDeviceName(),
            model = Build.MODEL ?: "Android Device",
            publicKeyBase64 = pubKeyBase64,
            capabilities = "P2P,ENC,WIFI_DIRECT,LAN",
            protocolVersion = 1,
            connectionType = ConnectionType.UNKNOWN
        )
    }

    override suspend fun updateDeviceName(name: String) {
        encryptedPrefs.putDeviceName(name)
    }

    override fun getVisibilityMode(): Flow<String> {
        return _visibilityFlow.asStateFlow()
    }

    override suspend fun updateVisibilityMode(mode: String) {
        // Preferences are written before the flow is updated, so a collector reacting to the new
        // value finds it already stored. Setting an equal value causes no new emission, because
        // StateFlow ignores duplicates.
        encryptedPrefs.putVisibilityMode(mode)
        _visibilityFlow.value = mode
    }

    override fun isOnboardingCompleted(): Boolean {
        return encryptedPrefs.isOnboardingCompleted()
    }

    override fun setOnboardingCompleted(completed: Boolean) {
        encryptedPrefs.putOnboardingCompleted(completed)
    }
}
