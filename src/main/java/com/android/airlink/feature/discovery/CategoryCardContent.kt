/*
 * Renders one file category as a tappable glass card: an icon tile tinted with the category's
 * colour, the category name and a fixed browse hint, stacked and centred. The category and context
 * are fixed when the instance is built. The card is drawn by calling the instance as a composable.
 * Taps go to a CategoryClickAction built from those same two values and remembered across
 * recompositions.
 */
package com.android.airlink.feature.discovery

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.airlink.designsystem.components.GlassCard
import com.android.airlink.designsystem.components.glass
import com.android.airlink.designsystem.theme.TextPrimary
import com.android.airlink.designsystem.theme.TextSecondary

internal class CategoryCardContent(
    private val category: FileCategory,
    private val context: Context,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // aspectRatio takes width over height and derives the height from the width set just
        // before it, so a card 220.dp wide is 200.dp tall.
        val modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.1f)
        // Keyed on both constructor values, so recomposition reuses one click action and a new one
        // is only built when the category or context changes.
        val onClick = remember(
            category,
            context,
        ) { CategoryClickAction(category, context) }
        // The clickable is added after the size modifiers, so the whole card area takes taps.
        GlassCard(
            modifier = modifier.clickable(onClick = onClick),
            shape = RoundedCornerShape(24.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A 48.dp tile around a 24.dp icon leaves 12.dp on each side; one category colour
                // gives the fill at 15% alpha, the border at 30% and the icon tint at full
                // strength.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .glass(
                            shape = RoundedCornerShape(16.dp),
                            backgroundColor = category.color.copy(alpha = 0.15f),
                            borderColor = category.color.copy(alpha = 0.30f),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The category name serves as the icon's accessibility label.
                    Icon(
                        imageVector = category.icon,
                        contentDescription = category.name,
                        modifier = Modifier.size(24.dp),
                        tint = category.color,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    text = category.name,
                    color = TextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "Browse →",
                    color = TextSecondary,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
