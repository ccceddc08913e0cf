/*
 * Lays out the discovery screen as a single centered column: a top bar wired to the settings, QR
 * and history callbacks, an optional profile card for the local device, a tappable ripple orb, a
 * caption, and a glass card holding the device list. The function keeps no state of its own; every
 * tap is forwarded to a callback, and the list content receives the devices, selection callback
 * and view model. Vertical space left over after the fixed-height items goes to one weighted
 * spacer above the orb, so the orb, caption and list sit toward the bottom.
 */
package com.android.airlink.feature.discovery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.airlink.designsystem.components.GlassCard
import com.android.airlink.designsystem.components.GlassProfileCard
import com.android.airlink.designsystem.components.GlassRipple
import com.android.airlink.designsystem.components.GlassTopBar
import com.android.airlink.designsystem.theme.AccentPurple
import com.android.airlink.designsystem.theme.TextPrimary
import com.android.airlink.designsystem.theme.TextSecondary
import com.android.airlink.domain.model.Device

@Composable
internal fun DiscoveryScreenContent(
    paddingValues: PaddingValues,
    onNavigateToSettings: () -> Unit,
    onNavigateToQr: () -> Unit,
    onNavigateToHistory: () -> Unit,
    localDevice: Device?,
    onOrbClick: () -> Unit,
    devices: List<Device>,
    onDeviceSelected: (Device) -> Unit,
    viewModel: DiscoveryViewModel,
) {
    // paddingValues is applied first and the 8 dp top padding stacks on it, so the bar starts 8 dp
    // below the given inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ── Top bar ───────────────────────────────────────────────────────────
        GlassTopBar(
            title = "AirLink",
            onSettingsClick = onNavigateToSettings,
            onScanClick = onNavigateToQr,
            onHistoryClick = onNavigateToHistory,
        )

        Spacer(Modifier.height(12.dp))

        // ── Glass profile card ────────────────────────────────────────────────
        // Only rendered once the local device is loaded (non-null).
        localDevice?.let { profile ->
            GlassProfileCard(
                deviceName = profile.name,
                userLabel = "Visible to everyone",
                onEditClick = onNavigateToSettings,
                modifier = Modifier.padding(horizontal = 24.dp),
            )
        }

        // Takes all the height the other children leave unused; with a null localDevice the
        // profile card is absent and this spacer grows by its height, keeping the orb block at the
        // same distance from the bottom.
        Spacer(Modifier.weight(1f))

        // ── Orb ───────────────────────────────────────────────────────────────
        GlassRipple(
            modifier = Modifier.size(210.dp),
            color = AccentPurple,
        ) {
            // Clipping before clickable limits the touch target and press indication to the circle
            // inside the 210 dp ripple, so the square corners don't react.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .clickable(onClick = onOrbClick),
            )
        }

        Spacer(Modifier.height(10.dp))

        Text(
            text = "Tap to Send",
            color = TextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Share files with nearby devices",
            color = TextSecondary,
            fontSize = 13.sp,
        )

        Spacer(Modifier.height(10.dp))

        // ── Device list as glass card (scrollable) ────────────────────────────
        GlassCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 8.dp),
            shape = RoundedCornerShape(28.dp),
        ) {
            // Receives the same device list and selection callback passed into this screen, plus
            // the view model.
            DiscoveryCardContent(
                devices = devices,
                onDeviceSelected = onDeviceSelected,
                viewModel = viewModel,
            )
        }
    }
}
