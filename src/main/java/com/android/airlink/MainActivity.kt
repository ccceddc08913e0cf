/*
 * Sets up the launcher activity, which applies the theme and hosts a navigation graph whose first
 * route depends on whether onboarding is done. The graph composable keeps a pending target device
 * and a list of picked document URIs as remembered state. The discovery and QR routes set the
 * device through callbacks and can open the multi-document picker. The picker's result either
 * stores the URIs and opens the transfer route or clears the device. A receive dialog is drawn
 * over the graph.
 */
package com.android.airlink

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.android.airlink.designsystem.theme.AirLinkTheme
import com.android.airlink.domain.model.Device
import com.android.airlink.domain.repository.ProfileRepository
import com.android.airlink.feature.receive.ReceiveDialog
import com.android.airlink.feature.receive.ReceiveViewModel
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** The launcher activity: the design system's theme around the app's navigation. */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * Hilt sets this field, and onCreate reads it only after super.onCreate.
     */
    @Inject
    lateinit var profileRepository: ProfileRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AirLinkTheme {
                AirLinkAppNavigation(profileRepository)
            }
        }
    }
}

@Composable
fun AirLinkAppNavigation(profileRepository: ProfileRepository) {
    val navController = rememberNavController()
    val receiveViewModel = hiltViewModel<ReceiveViewModel>()
    // Kept across recompositions only. Discovery or QR sets it, and transfer reads it.
    var pendingDevice by remember { mutableStateOf<Device?>(null) }
    var pendingUris by remember { mutableStateOf<List<String>>(emptyList()) }

    val filePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            // URIs are kept as strings, so the transfer route gets a plain List<String>.
            pendingUris = uris.map { it.toString() }
            // Transfer is opened only when at least one document was picked, with pendingDevice
            // still in place.
            navController.navigate("transfer")
        } else {
            // Picker was cancelled: drop the selected target device
            pendingDevice = null
        }
    }

    // With onboarding finished the graph starts at "discovery". Otherwise it starts at
    // "onboarding".
    val startDestination = if (profileRepository.isOnboardingCompleted()) "discovery" else "onboarding"

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        NavHost(navController = navController, startDestination = startDestination) {
            composable("onboarding") {
                onboardingScreen(navController = navController)
            }
            composable("discovery") {
                discoveryScreen(filePicker, navController, pendingDevice) { pendingDevice = it }
            }
            composable("settings") {
                settingsScreen(navController)
            }
            composable("qr") {
                qrScreen(filePicker, navController, pendingDevice) { pendingDevice = it }
            }
            composable("history") {
                historyScreen(navController)
            }
            composable("files") {
                filesScreen(navController)
            }
            composable("transfer") {
                transferScreen(navController, pendingDevice, pendingUris)
            }
        }
        // It is placed after NavHost in the same Box, so it draws above whichever route is
        // showing.
        ReceiveDialog(receiveViewModel)
    }
}
