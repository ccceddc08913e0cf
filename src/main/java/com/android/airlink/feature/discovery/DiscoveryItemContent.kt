/*
 * Renders one lazy-list row: the item at the index is cast to Device and drawn as a glass card
 * whose click reports that device.
 */
package com.android.airlink.feature.discovery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.android.airlink.designsystem.components.GlassDeviceCard
import com.android.airlink.domain.model.Device

class DiscoveryItemContent(
    private val items: List<Any?>,
    private val onDeviceSelected: (Device) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val device = items[index] as Device
        GlassDeviceCard(
            deviceName = device.name,
            model = device.model,
            rssi = device.rssi,
            onClick = { onDeviceSelected(device) },
        )
    }
}
