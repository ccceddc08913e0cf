package com.android.airlink.feature.discovery

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.airlink.designsystem.theme.TextSecondary
import com.android.airlink.domain.model.Device

/** Nearby devices, one row each; scanning starts while this card is shown. */
@Composable
internal fun DiscoveryCardContent(
    devices: List<Device>,
    onDeviceSelected: (Device) -> Unit,
    viewModel: DiscoveryViewModel,
) {
    // The view model stops scanning when it is cleared, so the effect has nothing to dispose.
    DisposableEffect(viewModel) {
        viewModel.startDiscovery()
        EmptyDisposable()
    }
    if (devices.isEmpty()) {
        Text("Looking for nearby devices…", color = TextSecondary, fontSize = 14.sp, modifier = Modifier.padding(20.dp))
        return
    }
    val itemContent = DiscoveryItemContent(devices, onDeviceSelected)
    LazyColumn(Modifier.heightIn(max = 240.dp).padding(8.dp)) {
        items(
            count = devices.size,
            key = ItemKeyOf({ (it as Device).id }, devices),
            contentType = ItemContentTypeOf(NoContentType, devices),
        ) { index -> itemContent(this, index) }
    }
}
