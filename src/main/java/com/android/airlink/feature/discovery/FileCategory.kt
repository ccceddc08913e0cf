/*
 * Bundles a file category's display name, icon, tint color and MIME type value.
 */
package com.android.airlink.feature.discovery

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class FileCategory(
    val name: String,
    val icon: ImageVector,
    val color: Color,
    val mimeType: String
)
