/*
 * Parts of the QR pairing screen. The header has two tabs, "My Code" and "Scan", and their
 * selection lives in a MutableIntState owned by the caller. The indicator reads that same state to
 * follow the selected tab. The code on the first tab is encoded with ZXing into a Bitmap and drawn
 * as an image.
 */
package com.android.airlink.feature.qr

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Tab
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.android.airlink.designsystem.theme.AccentPurple
import com.android.airlink.designsystem.theme.GlassBorder
import com.android.airlink.designsystem.theme.TextSecondary
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

@Composable
internal fun QrTabIndicator(selectedTab: MutableIntState, tabPositions: List<TabPosition>) {
    // Indexes tabPositions with the shared selection, so the state must stay within the tab count,
    // 0 or 1 here, or this throws.
    TabRowDefaults.SecondaryIndicator(Modifier.tabIndicatorOffset(tabPositions[selectedTab.intValue]), color = AccentPurple)
}

@Composable
internal fun QrPairingTabDivider() {
    HorizontalDivider(color = GlassBorder)
}

@Composable
internal fun QrPairingTabs(selectedTab: MutableIntState) {
    // A tab's index is its place in this list, so reordering the titles changes which index means
    // which tab.
    listOf("My Code", "Scan").forEachIndexed { index, title ->
        Tab(
            selected = selectedTab.intValue == index,
            onClick = { selectedTab.intValue = index },
            text = { Text(title) },
            unselectedContentColor = TextSecondary,
        )
    }
}

/** Dark modules black on white; UTF-8, so device names outside Latin-1 survive. */
internal fun generateQrCodeBitmap(content: String, width: Int, height: Int): Bitmap {
    // The bitmap takes the matrix's own width and height, which ZXing can make larger than
    // requested when the code needs more room.
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
    // Pixels fill row by row: in a 5-wide matrix, index 7 is column 2 of row 1.
    val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}

@Composable
internal fun QrCodeImage(bitmap: Bitmap) {
    // The padding leaves a margin between the code and the edges of the space it fills.
    Image(bitmap.asImageBitmap(), "QR code", Modifier.fillMaxSize().padding(12.dp))
}
