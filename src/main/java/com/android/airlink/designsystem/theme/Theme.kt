/*
 * Holds the app's colour constants and AirLinkTheme, which feeds them into a Material 3 dark
 * colour scheme and fills the screen with the background colour behind all content.
 */
package com.android.airlink.designsystem.theme

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

val AccentBlue = Color(0xFF4F8CFF)
val AccentCyan = Color(0xFF22D3EE)
val AccentPink = Color(0xFFF472B6)
val AccentPurple = Color(0xFF8B5CF6)
val TextPrimary = Color(0xFFF5F7FF)
val TextSecondary = Color(0xFFA3ADC2)
val GlassSurface = Color(0x1FFFFFFF)
val GlassBorder = Color(0x33FFFFFF)
val Background = Color(0xFF0B0F19)

@Composable
fun AirLinkTheme(content: @Composable () -> Unit) {
    // Only these six scheme slots are set; every other slot keeps the darkColorScheme default, and
    // AccentBlue and AccentPink are not part of the scheme.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = AccentPurple,
            secondary = AccentCyan,
            background = Background,
            surface = Background,
            onBackground = TextPrimary,
            onSurface = TextPrimary
        )
    ) {
        // The full-size Surface paints Background behind every screen and gives descendants a
        // default content colour.
        Surface(modifier = Modifier.fillMaxSize(), color = Background, content = content)
    }
}
