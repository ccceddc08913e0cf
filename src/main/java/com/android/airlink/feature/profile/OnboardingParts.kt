/*
 * Two pieces of the onboarding screen: the card where the user types the name nearby devices will
 * see, and one row per permission group. Both are stateless. The name arrives as State, and each
 * keystroke goes to OnboardingViewModel.updateDeviceName. The permission rows only report taps and
 * display whatever granted flag their caller passes in.
 */
package com.android.airlink.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.airlink.designsystem.theme.AccentPurple
import com.android.airlink.designsystem.theme.GlassBorder
import com.android.airlink.designsystem.theme.TextPrimary
import com.android.airlink.designsystem.theme.TextSecondary

/** The device-name field of the onboarding card. */
@Composable
internal fun OnboardingIntroCardContent(viewModel: OnboardingViewModel, deviceName: State<String>) {
    // Reading deviceName.value inside this composable subscribes it to the state, so it recomposes
    // whenever the view model stores a new name.
    Column(Modifier.padding(20.dp)) {
        Text("Your device", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("Nearby people see this name", color = TextSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(12.dp))
        // The field shows only what the state holds, so typed text appears once the view model
        // writes it back. Whatever the view model stores is exactly what the user sees.
        OutlinedTextField(
            value = deviceName.value,
            onValueChange = viewModel::updateDeviceName,
            label = { Text("Device name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextPrimary,
                unfocusedTextColor = TextPrimary,
                focusedBorderColor = AccentPurple,
                unfocusedBorderColor = GlassBorder,
            ),
        )
    }
}

/** One permission group: tapping the row asks for it; the end shows whether it is granted. */
@Composable
internal fun PermissionRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    granted: Boolean,
    color: Color,
    onClick: () -> Unit,
) {
    // The whole row is the touch target, and it still calls onClick when already granted, so the
    // caller decides whether asking again makes sense.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        // The circle uses the row colour at 20 percent alpha, while the icon inside uses the full
        // colour.
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(color.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = color)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = TextSecondary, fontSize = 12.sp)
        }
        // Until granted, the end reads "Allow" in secondary text; after that it reads "Granted" in
        // the row's own colour.
        Text(
            if (granted) "Granted" else "Allow",
            color = if (granted) color else TextSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
