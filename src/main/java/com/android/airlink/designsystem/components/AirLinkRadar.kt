/*
 * Draws a radar-style pulse behind centered content: several concentric rings grow outward from
 * the middle while fading out, then restart. One infinite transition drives a scale and an alpha
 * animation for each pulse, and their current values are read into a list of pairs. A Canvas draws
 * that list, and the content is composed after it so it sits on top.
 */
package com.android.airlink.designsystem.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.android.airlink.designsystem.theme.AccentBlue
import com.android.airlink.designsystem.theme.AccentPurple

@Composable
fun AirLinkRadar(
    modifier: Modifier = Modifier,
    pulseCount: Int = 3,
    animationDurationMs: Int = 3000,
    content: @Composable () -> Unit
) {
    val infiniteTransition = rememberInfiniteTransition(label = "RadarPulse")
    
    // Create staggered pulse animations
    val pulseAnimations = (0 until pulseCount).map { index ->
        val delay = index * (animationDurationMs / pulseCount)
        // Each pulse's start is offset by its share of the duration: with 3 pulses over 3000 ms
        // the delays are 0, 1000 and 2000 ms. When pulseCount is 0 the range is empty, so the
        // division is never evaluated.
        val scale by infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(animationDurationMs, delayMillis = delay, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "Scale_$index"
        )
        
        // Uses the same timing as scale, so a ring fades from 0.8 to fully transparent just as it
        // reaches the edge.
        val alpha by infiniteTransition.animateFloat(
            initialValue = 0.8f,
            targetValue = 0f,
            animationSpec = infiniteRepeatable(
                animation = tween(animationDurationMs, delayMillis = delay, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "Alpha_$index"
        )
        
        // Reading the delegates here captures this frame's float values rather than the animation
        // states.
        scale to alpha
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Keyed on the value list, so the draw lambda is rebuilt whenever any pulse value changes.
        val onDraw = remember<DrawScope.() -> Unit>(pulseAnimations) {
            {
                // Half the smaller side keeps every ring inside the canvas bounds.
                val maxRadius = size.minDimension / 2

                pulseAnimations.forEach { (scale, alpha) ->
                    val radius = maxRadius * scale
                    
                    // 1. Draw gradient ring
                    val brush = Brush.verticalGradient(
                        colors = listOf(AccentPurple, AccentBlue)
                    )
                    
                    // The 2 dp stroke is converted to pixels with the current density.
                    drawCircle(
                        brush = brush,
                        radius = radius,
                        alpha = alpha,
                        style = Stroke(width = 2.dp.toPx())
                    )
                    
                    // 2. Draw subtle glow/fill
                    drawCircle(
                        color = AccentBlue.copy(alpha = alpha * 0.15f),
                        radius = radius
                    )
                }
            }
        }

        Canvas(modifier = Modifier.fillMaxSize(), onDraw = onDraw)

        // Composed after the Canvas so it draws above the rings.
        content()
    }
}
