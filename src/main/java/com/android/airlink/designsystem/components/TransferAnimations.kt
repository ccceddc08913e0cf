/*
 * Draws two blurred overlays for a transfer between two screen points: a curved, glowing stroke
 * and a field of moving particles. EnergyBridge redraws each frame from a repeating phase value.
 * ParticleSystem keeps a particle list in remembered state and advances it in a per-frame loop.
 * That loop launches particles from the start point toward the end point and sprays bursts from
 * the end point. Drawing the bridge and launching the flow particles both wait until neither point
 * equals Offset.Zero.
 */
package com.android.airlink.designsystem.components

import android.graphics.RenderEffect
import android.graphics.Shader
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import com.android.airlink.designsystem.theme.AccentBlue
import com.android.airlink.designsystem.theme.AccentCyan
import com.android.airlink.designsystem.theme.AccentPurple
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

@Composable
fun EnergyBridge(
    startPoint: Offset,
    endPoint: Offset,
    isTransferring: Boolean,
    modifier: Modifier = Modifier
) {
    val infiniteTransition = rememberInfiniteTransition(label = "bridge_pulse")
    // Ramps linearly from 0 to 1 every 2000 ms, then restarts at 0; reading it inside the Canvas
    // makes the bridge redraw on every frame.
    val flowPhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "flow"
    )

    Canvas(modifier = modifier
        .fillMaxSize()
        .graphicsLayer {
            // Blurs the whole layer so the stroke appears as a soft glow instead of a sharp line.
            renderEffect = RenderEffect.createBlurEffect(30f, 30f, Shader.TileMode.DECAL).asComposeRenderEffect()
        }
    ) {
        if (startPoint != Offset.Zero && endPoint != Offset.Zero) {
            val path = Path().apply {
                moveTo(startPoint.x, startPoint.y)
                val midX = (startPoint.x + endPoint.x) / 2
                // The control point is the midpoint raised by 100 px, so the curve arcs upward;
                // start (0,400) and end (400,400) give control (200,300), and the curve peaks at
                // y=350.
                val midY = (startPoint.y + endPoint.y) / 2 - 100f
                quadraticBezierTo(midX, midY, endPoint.x, endPoint.y)
            }

            val brushColors = if (isTransferring) {
                // Purple at both ends lets repeated gradient tiles join without a visible seam.
                listOf(AccentPurple, AccentCyan, AccentBlue, AccentPurple)
            } else {
                listOf(AccentPurple.copy(0.5f), AccentBlue.copy(0.5f))
            }

            // While transferring, the repeating gradient slides from start to end with the flow phase.
            val shift = if (isTransferring) (endPoint - startPoint) * flowPhase else Offset.Zero
            // With start (0,0), end (400,0) and phase 0.5, the gradient spans x 200 to 600, and
            // Repeated tiling fills 0 to 200 with the previous tile.
            val brush = Brush.linearGradient(
                colors = brushColors,
                start = startPoint + shift,
                end = endPoint + shift,
                tileMode = if (isTransferring) TileMode.Repeated else TileMode.Clamp
            )

            // Glow effect
            drawPath(
                path = path,
                brush = brush,
                alpha = 0.8f,
                style = Stroke(width = if (isTransferring) 12f else 6f, cap = StrokeCap.Round)
            )
        }
    }
}

@Composable
fun ParticleSystem(
    isErupting: Boolean,
    isFlowing: Boolean,
    startPoint: Offset,
    endPoint: Offset,
    modifier: Modifier = Modifier
) {
    // The Canvas reads this state, so assigning a new list each frame schedules a redraw.
    val particles = remember { mutableStateOf(emptyList<Particle>()) }
    
    // Changing any key cancels and restarts the loop, but existing particles survive because the
    // list is remembered outside the effect.
    LaunchedEffect(isErupting, isFlowing, startPoint, endPoint) {
        // Takes a baseline frame time so that the first dt covers one frame rather than an
        // arbitrary span.
        var lastFrameTime = withFrameNanos { it }
        while (true) {
            val frameTime = withFrameNanos { it }
            // Converts nanoseconds to seconds; a 16,666,667 ns frame gives about 0.0167 s, so
            // velocities are in pixels per second.
            val dt = (frameTime - lastFrameTime) / 1_000_000_000f
            lastFrameTime = frameTime
            
            // Update existing particles
            val updatedParticles = particles.value.map { p ->
                p.x += p.vx * dt
                p.y += p.vy * dt
                // Once life reaches zero or below, the following filter drops the particle.
                p.life -= dt
                // Alpha fades linearly with remaining life; a flow particle with 1 of 2 seconds
                // left has alpha 0.5.
                p.alpha = (p.life / p.maxLife).coerceIn(0f, 1f)
                p
            }.filter { it.life > 0 }.toMutableList()

            // Generate Bridge Flow particles
            if (isFlowing && startPoint != Offset.Zero && endPoint != Offset.Zero) {
                // Two particles are added per frame while flowing, each living 2 seconds.
                repeat(2) {
                    // Direction from start to end; it is the same for both particles of a frame.
                    val angle = atan2((endPoint.y - startPoint.y).toDouble(), (endPoint.x - startPoint.x).toDouble())
                    // Speed 100 to 300 px/s, with the position jittered by ±20 px and the velocity
                    // by ±25 px/s.
                    val speed = Random.nextFloat() * 200f + 100f
                    updatedParticles.add(
                        Particle(
                            x = startPoint.x + Random.nextFloat() * 40f - 20f,
                            y = startPoint.y + Random.nextFloat() * 40f - 20f,
                            vx = (speed * cos(angle)).toFloat() + Random.nextFloat() * 50f - 25f,
                            vy = (speed * sin(angle)).toFloat() + Random.nextFloat() * 50f - 25f,
                            alpha = 1f,
                            size = Random.nextFloat() * 8f + 4f,
                            life = 2f,
                            maxLife = 2f
                        )
                    )
                }
            }

            // Generate Erupt particles
            if (isErupting) {
                // Five particles per frame spray in random directions from the end point at 100 to
                // 400 px/s, each living 1.5 seconds.
                repeat(5) {
                    val angle = Random.nextFloat() * Math.PI * 2
                    val speed = Random.nextFloat() * 300f + 100f
                    updatedParticles.add(
                        Particle(
                            x = endPoint.x,
                            y = endPoint.y,
                            vx = (cos(angle) * speed).toFloat(),
                            vy = (sin(angle) * speed).toFloat(),
                            alpha = 1f,
                            size = Random.nextFloat() * 12f + 4f,
                            life = 1.5f,
                            maxLife = 1.5f
                        )
                    )
                }
            }
            
            // A new list instance is assigned even though the Particle objects were changed in
            // place, so the state still registers a change.
            particles.value = updatedParticles
        }
    }

    Canvas(modifier = modifier
        .fillMaxSize()
        .graphicsLayer {
            renderEffect = RenderEffect.createBlurEffect(8f, 8f, Shader.TileMode.DECAL).asComposeRenderEffect()
        }
    ) {
        // Each particle is a cyan circle with radius equal to its size (4 to 12 px for flow, 4 to
        // 16 px for eruption) and its life-based alpha.
        particles.value.forEach { p ->
            drawCircle(
                color = AccentCyan.copy(alpha = p.alpha),
                radius = p.size,
                center = Offset(p.x, p.y)
            )
        }
    }
}
