/*
 * Lays out a fixed list of file categories as a two-column grid, with each card drawn by
 * CategoryCardContent using the screen's AnimatedVisibilityScope and context. The grid's keys,
 * spans and content types all come from the same fileCategories list, so adding an entry to that
 * list is enough to show another card.
 */
package com.android.airlink

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.android.airlink.designsystem.components.GlassBackBar
import com.android.airlink.designsystem.theme.AccentBlue
import com.android.airlink.designsystem.theme.AccentCyan
import com.android.airlink.designsystem.theme.AccentPink
import com.android.airlink.designsystem.theme.AccentPurple
import com.android.airlink.feature.discovery.CategoryCardContent
import com.android.airlink.feature.discovery.FileCategory
import com.android.airlink.feature.discovery.IndexedItemContentType
import com.android.airlink.feature.discovery.IndexedItemKey
import com.android.airlink.feature.discovery.IndexedItemSpan

/**
 * Each entry pairs a label, icon and accent colour with one MIME pattern; the name doubles as the
 * lazy grid key, so names must stay unique, because lazy layouts reject duplicate keys.
 */
private val fileCategories = listOf(
    FileCategory("Images", Icons.Default.Image, AccentPink, "image/*"),
    FileCategory("Videos", Icons.Default.VideoFile, AccentPurple, "video/*"),
    FileCategory("Audio", Icons.Default.AudioFile, AccentCyan, "audio/*"),
    FileCategory("Documents", Icons.Default.Description, AccentBlue, "application/pdf"),
    FileCategory("Archives", Icons.Default.Archive, AccentPurple, "application/zip"),
)

/** A grid of file categories; an odd last card spans the whole row. */
@Composable
fun AnimatedVisibilityScope.filesScreen(navController: NavController) {
    val context = LocalContext.current
    // The back bar pops this entry and returns to whichever screen navigated here.
    Scaffold(
        containerColor = Color.Transparent,
        topBar = { GlassBackBar("Files", onBack = { navController.popBackStack() }) },
    ) { paddingValues ->
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.padding(paddingValues).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Span rule worked through: with five categories lastIndex is 4 and 4 % 2 == 0, so
            // Archives fills both columns; with four, lastIndex 3 is odd and every card takes one
            // column. The index given to the content lambda indexes fileCategories directly, so
            // count has to stay fileCategories.size.
            items(
                count = fileCategories.size,
                key = IndexedItemKey({ _, item -> (item as FileCategory).name }, fileCategories),
                span = IndexedItemSpan({ scope, index, _ ->
                    GridItemSpan(if (index == fileCategories.lastIndex && index % 2 == 0) scope.maxLineSpan else 1)
                }, fileCategories),
                contentType = IndexedItemContentType(fileCategories),
            ) { index -> CategoryCardContent(fileCategories[index], context)(this@filesScreen) }
        }
    }
}
