/*
 * Builds the onboarding screen as one scrolling column: a logo and title, a card for the device
 * name, a card of permission rows, and a Get Started button. Permission launchers and grant states
 * are created by the caller and passed straight through to OnboardingPermissionsContent. This
 * composable itself reads only mandatoryGranted and deviceName.value. Those two values decide
 * whether the button is enabled and whether the pink hint appears. Pressing the button hands
 * onOnboardingCompleted to viewModel.finishOnboarding instead of calling it directly.
 */
package com.android.airlink.feature.profile

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.airlink.designsystem.R
import com.android.airlink.designsystem.components.GlassButton
import com.android.airlink.designsystem.components.GlassCard
import com.android.airlink.designsystem.theme.AccentPink
import com.android.airlink.designsystem.theme.TextPrimary
import com.android.airlink.designsystem.theme.TextSecondary

/**
 * Holds no state of its own: every value arrives as a parameter, and the State holders are
 * forwarded unread except deviceName. Reading deviceName.value below makes this function recompose
 * as the user types, so the button's enabled flag stays current.
 */
@Composable
internal fun OnboardingScreenContent(
    paddingValues: PaddingValues,
    viewModel: OnboardingViewModel,
    mandatoryGranted: Boolean,
    deviceName: State<String>,
    bluetoothLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    wifiLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    storageLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    cameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isBluetoothGranted: State<Boolean>,
    isWifiGranted: State<Boolean>,
    isStorageGranted: State<Boolean>,
    isCameraGranted: State<Boolean>,
    isNotificationGranted: State<Boolean>,
    onOnboardingCompleted: () -> Unit,
) {
    // Modifier order matters here: both paddings come before verticalScroll, so the scrolling
    // viewport itself is inset by the scaffold padding plus 24.dp. The scroll lets the fixed
    // spacers and cards still be reached on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(20.dp))
        
        // Identity Section
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.icon),
                contentDescription = "AirLink Logo",
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
            )
            Spacer(Modifier.width(16.dp))
            Text(
                text = "AirLink",
                color = TextPrimary,
                fontSize = 36.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
        
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Premium Peer-to-Peer sharing",
            color = TextSecondary,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
        
        Spacer(Modifier.height(40.dp))

        // Profile Setup Card
        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp)
        ) {
            // Passes the deviceName State object rather than its value, so the card reads it
            // itself and recomposes on its own when the name changes.
            OnboardingIntroCardContent(viewModel, deviceName)
        }

        Spacer(Modifier.height(24.dp))

        // Permissions Section
        Text(
            text = "Permissions Required",
            color = TextSecondary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .align(Alignment.Start)
                .padding(start = 4.dp, bottom = 12.dp)
        )

        GlassCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp)
        ) {
            // Arguments are positional and follow the declared parameter order; changing the order
            // of OnboardingPermissionsContent's parameters means reordering this call as well.
            OnboardingPermissionsContent(
                bluetoothLauncher,
                wifiLauncher,
                storageLauncher,
                cameraLauncher,
                notificationLauncher,
                isBluetoothGranted,
                isWifiGranted,
                isStorageGranted,
                isCameraGranted,
                isNotificationGranted,
            )
        }

        // The button below wraps its click in remember keyed on viewModel and
        // onOnboardingCompleted, so the same lambda is kept across recompositions and rebuilt only
        // when either key changes. It is enabled only when mandatoryGranted is true and the name
        // has a non-whitespace character; for example, a name of "  " keeps it disabled.
        Spacer(Modifier.height(48.dp))

        // Action Button
        GlassButton(
            text = "Get Started",
            onClick = remember(viewModel, onOnboardingCompleted) {
                { viewModel.finishOnboarding(onOnboardingCompleted) }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = mandatoryGranted && deviceName.value.isNotBlank()
        )
        
        // The hint depends only on mandatoryGranted. A blank device name also disables the button,
        // but no message is shown for that case.
        if (!mandatoryGranted) {
            Spacer(Modifier.height(12.dp))
            // The wording names Bluetooth and Wi-Fi; what mandatoryGranted covers is decided by
            // the caller.
            Text(
                text = "Please grant Bluetooth and Wi-Fi permissions to continue",
                color = AccentPink,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
        
        // Trailing space keeps the hint, or the button, clear of the bottom edge when the column
        // is scrolled to its end.
        Spacer(Modifier.height(24.dp))
    }
}
