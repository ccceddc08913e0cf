/*
 * Shared frosted-glass building blocks for the app's screens. Modifier.glass paints a clipped
 * translucent fill with a one-dp border, and adds a shadow glow only when feather is above zero.
 * GlassCard wraps that modifier in a Box, and the history chips, stats and profile card reuse it.
 * The bars, buttons and cards take their text and click callbacks from the caller and hold no
 * state of their own. GlassRipple is the only composable here with state: an endless animation
 * phase that drives its rings. Colours come from the theme constants, so changing those constants
 * restyles every component in this file.
 */
package com.android.airlink.designsystem.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.airlink.designsystem.theme.AccentPurple
import com.android.airlink.designsystem.theme.GlassBorder
import com.android.airlink.designsystem.theme.GlassSurface
import com.android.airlink.designsystem.theme.TextPrimary
import com.android.airlink.designsystem.theme.TextSecondary

/** Frosted surface: a soft glow of [feather] px, a translucent fill and a thin border. */
fun Modifier.glass(
    shape: Shape,
    backgroundColor: Color = GlassSurface,
    borderColor: Color = GlassBorder,
    feather: Float = 0f,
): Modifier = this
    .then(if (feather > 0f) Modifier.shadow((feather / 8f).dp, shape, ambientColor = borderColor, spotColor = borderColor) else Modifier)
    .clip(shape)
    .background(backgroundColor, shape)
    .border(1.dp, borderColor, shape)

/**
 * Applies glass after the caller's modifier, so any padding or size the caller passes sits outside
 * the glass. Only shape and fill colour are exposed, so the border colour and feather keep their
 * defaults, which means no shadow.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(24.dp),
    color: Color = GlassSurface,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier = modifier.glass(shape, color), content = content)
}

/**
 * Filled accent button with 16 dp corners; when enabled is false, Material shows the disabled
 * colours set below and ignores taps.
 */
@Composable
fun GlassButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = AccentPurple,
            contentColor = TextPrimary,
            disabledContainerColor = Color(0xFF3A3F4E),
            disabledContentColor = TextSecondary,
        ),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/** Title row with the settings, scan and history actions of the discovery screen. */
@Composable
fun GlassTopBar(title: String, onSettingsClick: () -> Unit, onScanClick: () -> Unit, onHistoryClick: () -> Unit) {
    // The title takes weight 1, so it fills whatever width the three fixed-size icon buttons leave
    // and pushes them to the end of the row.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = TextPrimary, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
        // On screen the actions run history, scan, settings from start to end, while the
        // parameters list settings first, so match callbacks by name.
        IconButton(onClick = onHistoryClick) { Icon(Icons.Default.History, "History", tint = TextPrimary) }
        IconButton(onClick = onScanClick) { Icon(Icons.Default.QrCodeScanner, "Scan", tint = TextPrimary) }
        IconButton(onClick = onSettingsClick) { Icon(Icons.Default.Settings, "Settings", tint = TextPrimary) }
    }
}

/** Title row with a back arrow and optional actions, for the screens below discovery. */
@Composable
fun GlassBackBar(title: String, onBack: () -> Unit, actions: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The auto-mirrored arrow flips to point the other way in right-to-left layouts.
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = TextPrimary) }
        Text(title, color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // The caller's actions come after the weighted title, so they stay at the end of the row;
        // the default empty lambda leaves only the arrow and the title.
        actions()
    }
}

/**
 * Full-width GlassCard with a circular avatar, the device name over the user label, and an edit
 * button.
 */
@Composable
fun GlassProfileCard(deviceName: String, userLabel: String, onEditClick: () -> Unit, modifier: Modifier = Modifier) {
    GlassCard(modifier = modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).clip(CircleShape).background(AccentPurple), contentAlignment = Alignment.Center) {
                // A null description marks the avatar as decorative; the name beside it carries
                // the meaning.
                Icon(Icons.Default.Person, null, tint = TextPrimary)
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives long names the spare width without pushing the edit button out of the
            // row.
            Column(Modifier.weight(1f)) {
                Text(deviceName, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(userLabel, color = TextSecondary, fontSize = 13.sp)
            }
            IconButton(onClick = onEditClick) { Icon(Icons.Default.Edit, "Edit", tint = TextSecondary) }
        }
    }
}

/**
 * Tappable device row with no glass background; the clip comes before clickable, so the press
 * ripple stays inside the 16 dp corners.
 */
@Composable
fun GlassDeviceCard(deviceName: String, model: String, rssi: Int?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Smartphone, null, tint = AccentPurple)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(deviceName, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(model, color = TextSecondary, fontSize = 12.sp)
        }
        // A null rssi shows "--"; a reading of -62 shows "-62 dBm".
        Text(rssi?.let { "$it dBm" } ?: "--", color = TextSecondary, fontSize = 12.sp)
    }
}

/** Rings of [color] that keep growing out of the centre, drawn behind [content]. */
@Composable
fun GlassRipple(modifier: Modifier = Modifier, color: Color, content: @Composable BoxScope.() -> Unit) {
    // The phase runs linearly from 0 to 1 over 2400 ms and then jumps back to 0, so each ring
    // restarts at the inner radius instead of shrinking back.
    val phase by rememberInfiniteTransition(label = "ripple").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing), RepeatMode.Restart),
        label = "ripple_phase",
    )
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Half the smaller side keeps the outermost ring inside the canvas on non-square
            // layouts.
            val maxRadius = size.minDimension / 2
            // The three rings are a third of a cycle apart. At phase 0.5, t is 0.5, 0.833 and
            // 0.167, because 0.5 + 0.667 wraps past 1. So at any moment one ring is always near
            // its start.
            repeat(3) { ring ->
                val t = (phase + ring / 3f) % 1f
                // The radius grows from 45% to 100% of maxRadius while alpha falls from 1 to 0.
                // With a 200 px maxRadius and t = 0.5, the ring is 145 px wide in radius at half
                // opacity.
                drawCircle(color, radius = maxRadius * (0.45f + 0.55f * t), alpha = 1f - t, style = Stroke(2.dp.toPx()))
            }
            // A solid disc at the rings' starting radius, so each new ring seems to emerge from
            // its edge.
            drawCircle(color.copy(alpha = 0.85f), radius = maxRadius * 0.45f)
        }
        // Content is drawn after the Canvas, so it sits on top of the rings, centred by the Box.
        content()
    }
}
