/*
 * Builds the onboarding list of five permission rows, each showing whether its permission is
 * granted and asking for it when acted on. The caller owns all the state: it registers the five
 * result launchers and holds the five grant flags. This code only reads those flags and starts
 * requests. Because each flag's value is read during composition, Compose redraws a row whenever
 * the caller changes that flag.
 */
package com.android.airlink.feature.profile

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.airlink.core.permissions.PermissionManager
import com.android.airlink.designsystem.theme.AccentBlue
import com.android.airlink.designsystem.theme.AccentCyan
import com.android.airlink.designsystem.theme.AccentPink
import com.android.airlink.designsystem.theme.AccentPurple

/**
 * The BoxScope receiver means this can only be called inside a Box.
 */
@Composable
internal fun BoxScope.OnboardingPermissionsContent(
  bluetoothLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
  wifiLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
  storageLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
  cameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
  notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
  isBluetoothGranted: State<Boolean>,
  isWifiGranted: State<Boolean>,
  isStorageGranted: State<Boolean>,
  isCameraGranted: State<Boolean>,
  isNotificationGranted: State<Boolean>
) {
  Column(
    modifier = Modifier.padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(20.dp)
  ) {
    PermissionRow("Bluetooth Services", "Required for scanning and discovery.", Icons.Default.Send, isBluetoothGranted.value, AccentBlue) {
      // The launcher expects an Array<String>, so the PermissionManager list is converted with
      // toTypedArray before launching.
      bluetoothLauncher.launch(PermissionManager.bluetoothPermissions.toTypedArray())
    }
    PermissionRow("Wi-Fi & Location", "Required for local P2P transfers.", Icons.Default.Person, isWifiGranted.value, AccentCyan) {
      wifiLauncher.launch(PermissionManager.wifiPermissions.toTypedArray())
    }
    PermissionRow("Storage Access", "Required to send & save received files.", Icons.Default.Info, isStorageGranted.value, AccentPurple) {
      storageLauncher.launch(PermissionManager.storagePermissions.toTypedArray())
    }
    PermissionRow("Camera Services", "Required for secure QR pairing.", Icons.Default.Search, isCameraGranted.value, AccentPink) {
      // Camera is a single permission, so it goes to the single-permission launcher as a plain
      // string.
      cameraLauncher.launch(Manifest.permission.CAMERA)
    }
    // Below Android 13 this action does nothing, so the row's state depends only on
    // isNotificationGranted as the caller sets it.
    PermissionRow("Notification Alerts", "Required to monitor active transfers.", Icons.Default.Notifications, isNotificationGranted.value, AccentBlue) {
      // The notification permission only exists from Android 13 on
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
  }
}
