/*
 * Drives the discovery screen of a started activity. A peer found over Bluetooth shows in the list
 * and, once tapped and given a file, becomes the transfer target. Each top-bar button opens its
 * screen, and Back leaves it. pickFile answers the file picker and switches the Compose clock to
 * manual, so every check after it depends on the time that pickFile advances.
 */
package com.android.airlink

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class DiscoveryTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun advertisingPeerIsListedAndTappingItMakesItTheTarget() {
        val adapter = bluetoothOn()
        // Opening discovery starts this device's advertising, which the advertiser shadow counts
        // as exactly one request.
        rule.startOnDiscovery().use { scenario ->
            assertEquals(1, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)

            // The "self-id" entry is this device's own advertisement echoed back, so it must stay
            // out of the list.
            adapter.peerAdvertises("00:11:22:33:44:01", """{"id":"self-id","name":"Self Echo","model":"Self Model"}""")
            adapter.peerAdvertises("00:11:22:33:44:02", """{"id":"peer-1","name":"Pixel Peer","model":"Pixel 9"}""")
            // The peer's row shows its model as well as its name.
            rule.onNodeWithText("Pixel 9").assertIsDisplayed()
            rule.onNodeWithText("Self Echo").assertDoesNotExist()

            rule.onNodeWithText("Pixel Peer").performClick()
            rule.pickFile(scenario)
            rule.onNodeWithText("Send").assertIsDisplayed()
            rule.onNodeWithText("Pixel Peer").assertIsDisplayed()
        }
    }

    @Test
    fun topBarOpensItsRoutesAndTheOrbSendsWithoutTarget() {
        bluetoothOn()
        rule.startOnDiscovery().use { scenario ->
            for ((button, title) in listOf("Settings" to "Settings", "Scan" to "QR Pairing", "History" to "History")) {
                rule.onNodeWithContentDescription(button).performClick()
                rule.onNodeWithText(title).assertIsDisplayed()
                rule.onNodeWithContentDescription("Back").performClick()
            }
            // The send orb is found as the one clickable node that has neither text nor a content
            // description; onNode fails if more than one node matches.
            val unlabelled = SemanticsMatcher("unlabelled") {
                SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
            }
            rule.onNode(hasClickAction() and unlabelled).performClick()
            rule.pickFile(scenario)
            // Sending with no target chosen leads to a waiting state instead of a peer.
            rule.onNodeWithText("Looking for a nearby device…").assertIsDisplayed()
        }
    }
}
