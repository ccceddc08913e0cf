/*
 * Shows nearby devices and the local profile from DiscoveryViewModel, and sends each user choice
 * either to another screen by route name or to the shared file picker. The orb and a device tap
 * both call onTargetChosen first, passing null for the orb and the tapped device otherwise, and
 * only then launch the picker.
 */
package com.android.airlink

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.android.airlink.domain.model.Device
import com.android.airlink.feature.discovery.DiscoveryScreenContent
import com.android.airlink.feature.discovery.DiscoveryViewModel

/**
 * A tapped device becomes the send target; the orb clears the target. Either way the file picker
 * opens, and the chosen files lead to the transfer screen.
 */
@Composable
fun discoveryScreen(
    filePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    navController: NavController,
    pendingDevice: Device?,
    onTargetChosen: (Device?) -> Unit,
) {
    // hiltViewModel scopes the view model to the current navigation entry, so it outlives
    // recompositions; both flows are collected as Compose state, and each emission redraws the
    // list or the header.
    val viewModel = hiltViewModel<DiscoveryViewModel>()
    val devices by viewModel.nearbyDevices.collectAsState()
    val localDevice by viewModel.localDevice.collectAsState()
    // Coming back from settings picks up a new name.
    LaunchedEffect(Unit) { viewModel.loadLocalProfile() }

    Scaffold(
        containerColor = Color.Transparent,
        floatingActionButton = {
            SmallFloatingActionButton(onClick = { navController.navigate("files") }) {
                Icon(Icons.Default.Folder, contentDescription = "Files")
            }
        },
    ) { paddingValues ->
        DiscoveryScreenContent(
            paddingValues = paddingValues,
            onNavigateToSettings = { navController.navigate("settings") },
            onNavigateToQr = { navController.navigate("qr") },
            onNavigateToHistory = { navController.navigate("history") },
            localDevice = localDevice,
            onOrbClick = {
                onTargetChosen(null)
                filePicker.launch(arrayOf("*/*"))
            },
            devices = devices,
            onDeviceSelected = { device ->
                onTargetChosen(device)
                filePicker.launch(arrayOf("*/*"))
            },
            viewModel = viewModel,
        )
    }
}
