/*
 * Builds the QR pairing screen as a two-tab layout driven by one shared tab index. Index 0
 * serializes the local device's id, name, model and public key into a JSON string and shows it as
 * a QR bitmap. Any other index shows a camera scanner, and scanned devices are handed to the
 * caller's callback. The caller owns the tab index and the local device state. Because both are
 * read during composition, a change to either recomposes the screen.
 */
package com.android.airlink.feature.qr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.airlink.designsystem.components.GlassCard
import com.android.airlink.designsystem.theme.AccentPurple
import com.android.airlink.designsystem.theme.TextSecondary
import com.android.airlink.domain.model.Device
import org.json.JSONObject

/**
 * State handles are stored rather than plain values, so each read inside invoke happens during
 * composition and is tracked for recomposition.
 */
internal class QrPairingContent(
    private val selectedTab: MutableIntState,
    private val localDevice: State<Device?>,
    private val onDeviceScanned: (Device) -> Unit,
) {
    /**
     * The operator form lets callers use an instance like a composable function, for example
     * content(padding) inside a Scaffold body.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The same MutableIntState goes to the indicator and the tabs, so the tab row, the
            // indicator and the branch below all follow one index.
            TabRow(
                selectedTabIndex = selectedTab.intValue,
                containerColor = Color.Transparent,
                contentColor = AccentPurple,
                indicator = { tabPositions -> QrTabIndicator(selectedTab, tabPositions) },
                divider = { QrPairingTabDivider() },
                tabs = { QrPairingTabs(selectedTab) },
            )
            Spacer(modifier = Modifier.height(40.dp))

            // Only index 0 shows the own code; every other value, not just 1, falls through to the
            // scanner.
            if (selectedTab.intValue == 0) {
                // While the local device is null, this tab shows only the tab row and spacer, with
                // no prompt and no placeholder.
                localDevice.value?.let { device ->
                    val qrContent = JSONObject().apply {
                        put("id", device.id)
                        put("name", device.name)
                        put("model", device.model)
                        put("pk", device.publicKeyBase64)
                    }.toString()
                    // Keying remember on the serialized string regenerates the bitmap only when
                    // the payload changes. Switching to the scanner tab removes this branch from
                    // composition, so returning to it generates the bitmap again.
                    val qrBitmap = remember(qrContent) {
                        // The 600 by 600 pixel bitmap is drawn inside a 300 dp card, minus the 8
                        // dp padding.
                        generateQrCodeBitmap(qrContent, 600, 600)
                    }

                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            "Scan this code on the other device",
                            color = TextSecondary,
                            fontSize = 16.sp,
                            modifier = Modifier.padding(bottom = 32.dp),
                        )
                        GlassCard(
                            modifier = Modifier
                                .size(300.dp)
                                .padding(8.dp),
                            shape = RoundedCornerShape(32.dp),
                            color = Color(0x33FFFFFF),
                        ) {
                            QrCodeImage(qrBitmap)
                        }
                    }
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        "Point camera at the other device's QR code",
                        color = TextSecondary,
                        fontSize = 16.sp,
                        modifier = Modifier.padding(bottom = 32.dp),
                    )
                    GlassCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(400.dp)
                            .padding(8.dp),
                        shape = RoundedCornerShape(32.dp),
                    ) {
                        // The callback is passed through unchanged, so what happens after a
                        // successful scan is decided entirely by whoever built this class.
                        QrScanner(onDeviceScanned)
                    }
                }
            }
        }
    }
}
