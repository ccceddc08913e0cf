/*
 * Covers two paths that start from discovery. The first renames the device and picks a visibility
 * option in Settings, then checks both again after a relaunch. The second opens a Files category,
 * which hands the choice to the system picker through an intent. startOnDiscovery writes the
 * preferences first, so both tests begin past onboarding.
 */
package com.android.airlink

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsAndFilesTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun renameShowsOnDiscoveryAndVisibilityChoiceIsKept() {
        rule.startOnDiscovery().use {
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.onNodeWithText("Device name").performTextReplacement("Den Tablet")
            rule.onNodeWithText("Save name").performClick()
            // Choosing Contacts only is the change the later isSelectable checks look for.
            rule.onNodeWithText("Contacts only").performClick()
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithText("Den Tablet").assertExists()
            rule.onNodeWithContentDescription("Settings").performClick()
            // Among the selectable nodes on Settings, the test takes index 1 to be Contacts only.
            rule.onAllNodes(isSelectable())[1].assertIsSelected()
        }
        // The activity is launched directly rather than through startOnDiscovery, so the saved
        // name Den Tablet is not overwritten with My Phone.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Den Tablet").assertExists()
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.onAllNodes(isSelectable())[1].assertIsSelected()
        }
    }

    @Test
    fun filesGridOpensThePhonesBrowserForACategory() {
        rule.startOnDiscovery().use {
            rule.onNodeWithContentDescription("Files").performClick()
            listOf("Images", "Videos", "Audio", "Documents", "Archives").forEach {
                // Index 0 is used because a label may match more than one node; only the first
                // match is checked.
                rule.onAllNodesWithText(it)[0].assertExists()
            }
            rule.onAllNodesWithText("Images")[0].performClick()
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_GET_CONTENT, started.action)
            assertEquals("image/*", started.type)
        }
    }
}
