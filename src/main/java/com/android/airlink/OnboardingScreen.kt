/*
 * Runs the permission step of onboarding: each grant state comes from OnboardingViewModel, and
 * five launchers request permissions group by group. checkPermissions is the only place grants are
 * re-read; it runs once on entry and again after every request result, and the new values flow
 * back through the collected states.
 */
package com.android.airlink

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.android.airlink.feature.profile.OnboardingScreenContent
import com.android.airlink.feature.profile.OnboardingViewModel

@Composable
fun onboardingScreen(navController: NavController) {
    val viewModel = hiltViewModel<OnboardingViewModel>()
    val context = LocalContext.current
    val deviceName = viewModel.deviceName.collectAsState()
    val isBluetoothGranted = viewModel.isBluetoothGranted.collectAsState()
    val isWifiGranted = viewModel.isWifiGranted.collectAsState()
    val isStorageGranted = viewModel.isStorageGranted.collectAsState()
    val isCameraGranted = viewModel.isCameraGranted.collectAsState()
    val isNotificationGranted = viewModel.isNotificationGranted.collectAsState()

    // Every result, granted or not, re-reads all grants.
    val bluetoothLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        viewModel.checkPermissions(context)
    }
    // Bluetooth, Wi-Fi and storage use RequestMultiplePermissions because each group can cover
    // several permissions, while camera and notifications each request a single permission.
    val wifiLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        viewModel.checkPermissions(context)
    }
    val storageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        viewModel.checkPermissions(context)
    }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        viewModel.checkPermissions(context)
    }
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        viewModel.checkPermissions(context)
    }
    // The initial read on first composition shows grants that are already held before any request
    // is made.
    LaunchedEffect(Unit) { viewModel.checkPermissions(context) }

    // Only Bluetooth and Wi-Fi make up mandatoryGranted; the storage, camera and notification
    // grants are passed for display but don't gate it. Completing navigates to discovery and pops
    // onboarding inclusively, so Back from discovery doesn't return here.
    Scaffold(containerColor = Color.Transparent) { paddingValues ->
        OnboardingScreenContent(
            paddingValues = paddingValues,
            viewModel = viewModel,
            mandatoryGranted = isBluetoothGranted.value && isWifiGranted.value,
            deviceName = deviceName,
            bluetoothLauncher = bluetoothLauncher,
            wifiLauncher = wifiLauncher,
            storageLauncher = storageLauncher,
            cameraLauncher = cameraLauncher,
            notificationLauncher = notificationLauncher,
            isBluetoothGranted = isBluetoothGranted,
            isWifiGranted = isWifiGranted,
            isStorageGranted = isStorageGranted,
            isCameraGranted = isCameraGranted,
            isNotificationGranted = isNotificationGranted,
            onOnboardingCompleted = {
                navController.navigate("discovery") { popUpTo("onboarding") { inclusive = true } }
            },
        )
    }
}
