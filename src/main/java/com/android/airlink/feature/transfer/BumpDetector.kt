/*
 * Turns accelerometer readings into a cold flow of bumps: every collector registers its own
 * listener, compares total acceleration with gravity and drops spikes inside the debounce window.
 */
package com.android.airlink.feature.transfer

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow

/**
 * Detects a "bump" by watching the accelerometer for spikes away from resting gravity.
 * Emits [Unit] on each detected bump, debounced so one physical tap
 * doesn't fire multiple times.
 */
@Singleton
class BumpDetector @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    fun bumps(): Flow<Unit> = callbackFlow {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // Without a sensor service or accelerometer, the flow closes at once and collectors
        // complete without any value.
        val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            ?: run { close(); return@callbackFlow }

        var lastBumpAt = 0L

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val (x, y, z) = event.values
                val magnitude = sqrt(x * x + y * y + z * z)
                // Example: a reading of (0, 0, 21.0) gives magnitude 21.0 and a delta of about
                // 11.2, which passes the threshold.
                val delta = abs(magnitude - SensorManager.GRAVITY_EARTH)
                if (delta < BUMP_THRESHOLD) return
                val now = System.currentTimeMillis()
                // lastBumpAt starts at 0, so the first spike always passes; later ones need 1.2 s
                // since the last emitted bump.
                if (now - lastBumpAt < DEBOUNCE_MS) return
                lastBumpAt = now
                // trySend never suspends in the sensor callback; if the buffer is full, the bump
                // is dropped.
                trySend(Unit)
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }

        sensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_GAME)
        // Unregisters when the collector cancels, so the sensor stops firing.
        awaitClose { sensorManager.unregisterListener(listener) }
    }

    companion object {
        // m/s² away from resting gravity that we treat as a deliberate impact.
        private const val BUMP_THRESHOLD = 11f
        private const val DEBOUNCE_MS = 1_200L
    }
}
