/*
 * Draws a 120 dp circular orb with a centred white person icon, tinted by whether it stands for
 * the local device, and optionally breathing in size. An infinite transition produces a scale
 * value that the graphics layer applies on every frame, while the glass modifier paints the tinted
 * circle and its border.
 */
package com.android.airlink.designsystem.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.android.airlink.designsystem.theme.AccentBlue
import com.android.airlink.designsystem.theme.AccentCyan
import com.android.airlink.designsystem.theme.AccentPurple

/**
 * The Proximity Orb: A visual representation of peer presence that responds to flux.
 * Drawn with a simulated glass surface.
 */
@Composable
fun ProximityOrb(
    isLocal: Boolean,
    isPulsing: Boolean,
    pulseSpeed: Float,
    modifier: Modifier = Modifier,
) {
    val infiniteTransition = rememberInfiniteTransition(label = "orb_pulse")
    // When isPulsing is false, both endpoints are 1.0, so scale never changes. Each half cycle
    // lasts 1000 / pulseSpeed ms, with a floor of 100 ms. For example, pulseSpeed 2 gives 500 ms,
    // and pulseSpeed 20 gives 50, which is raised to 100. Reverse mode swings the scale
    // 1.0→1.05→1.0.
    val scale by infiniteTransition.animateFloat(
        initialValue = 1.0f,
        targetValue = if (isPulsing) 1.05f else 1.0f,
        animationSpec =
            infiniteRepeatable(
                animation = tween((1000 / pulseSpeed).coerceAtLeast(100f).toInt(), easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
        label = "scale",
    )

    // The local orb is purple with a cyan border, and peer orbs are blue with a purple border.
    val baseColor = if (isLocal) AccentPurple else AccentBlue
    val glowColor = if (isLocal) AccentCyan else AccentPurple

    Box(
        modifier =
            modifier
                .size(120.dp)
                .graphicsLayer {
                    // Scale is read inside the graphicsLayer lambda, so the pulse redraws without
                    // relayout, and the 120 dp layout size stays fixed.
                    scaleX = scale
                    scaleY = scale
                }
                .glass(
                    shape = CircleShape,
                    backgroundColor = baseColor.copy(alpha = 0.6f),
                    borderColor = glowColor.copy(alpha = 0.8f),
                    feather = 80f,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // A null contentDescription marks the icon as decorative for accessibility.
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = Color.White,
        )
    }
}
