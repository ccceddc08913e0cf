/*
 * Hosts QR pairing under a back bar, passing the remembered tab index and the local device to
 * QrPairingContent and invoking the result with the scaffold padding.
 */
package com.android.airlink

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.android.airlink.designsystem.components.GlassBackBar
import com.android.airlink.domain.model.Device
import com.android.airlink.feature.qr.QrPairingContent
import com.android.airlink.feature.qr.QrViewModel

/** A scanned peer becomes the send target and the file picker opens, as a tapped device on discovery does. */
@Composable
fun qrScreen(
    filePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    navController: NavController,
    pendingDevice: Device?,
    onTargetChosen: (Device?) -> Unit,
) {
    val viewModel = hiltViewModel<QrViewModel>()
    val localDevice = viewModel.localDevice.collectAsState()
    // Tab 0 is selected first; remember keeps the choice across recompositions but not after the
    // screen leaves composition.
    val selectedTab = remember { mutableIntStateOf(0) }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = { GlassBackBar("QR Pairing", onBack = { navController.popBackStack() }) },
    ) { paddingValues ->
        QrPairingContent(selectedTab, localDevice) { device ->
            onTargetChosen(device)
            filePicker.launch(arrayOf("*/*"))
        }(paddingValues)
    }
}
