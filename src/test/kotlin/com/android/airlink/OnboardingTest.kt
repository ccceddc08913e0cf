/*
 * Checks what the onboarding screen needs before Get Started turns on: a name that is not blank,
 * and both the Bluetooth and Wi-Fi permission groups granted. fillIn types the name, grants
 * permissions on the shadow application, and then taps a permission row so the screen picks up the
 * grants. The first test relaunches the activity to show that finishing onboarding, together with
 * the chosen name, is kept.
 */
package com.android.airlink

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.android.airlink.core.permissions.PermissionManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun fillIn(name: String, granted: List<String>) {
        rule.onNodeWithText("Device name").performTextReplacement(name)
        // Grants are applied straight to Robolectric's shadow application, so no system permission
        // dialog is involved.
        shadowOf(app).grantPermissions(*granted.toTypedArray())
        // A tap on an already granted group answers at once, and the screen re-reads every grant.
        rule.onNodeWithText("Bluetooth Services").performScrollTo().performClick()
    }

    @Test
    fun namedAndGrantedDeviceFinishesOnboardingForGood() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Get Started").performScrollTo().assertIsNotEnabled()
            // The name has spaces on both sides, which are trimmed, so Kitchen Phone is what shows
            // afterwards.
            fillIn("  Kitchen Phone ", PermissionManager.bluetoothPermissions + PermissionManager.wifiPermissions)
            rule.onNodeWithText("Get Started").performScrollTo().assertIsEnabled().performClick()
            // Tap to Send is text from the discovery screen, so finding it means onboarding has
            // finished.
            rule.onNodeWithText("Tap to Send").assertExists()
            rule.onNodeWithText("Kitchen Phone").assertExists()
        }
        // The second launch opens straight on discovery and still shows the saved name.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Tap to Send").assertExists()
            rule.onNodeWithText("Kitchen Phone").assertExists()
        }
    }

    @Test
    fun blankNameKeepsGetStartedDisabled() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // A name made only of spaces counts as blank, even with every permission granted.
            fillIn("   ", PermissionManager.bluetoothPermissions + PermissionManager.wifiPermissions)
            rule.onNodeWithText("Get Started").performScrollTo().assertIsNotEnabled()
        }
    }

    @Test
    fun missingWifiGrantKeepsGetStartedDisabled() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Only the Bluetooth group is granted. The missing Wi-Fi group keeps the button off
            // and makes the hint appear.
            fillIn("Kitchen Phone", PermissionManager.bluetoothPermissions)
            rule.onNodeWithText("Get Started").performScrollTo().assertIsNotEnabled()
            rule.onNodeWithText("Please grant Bluetooth and Wi-Fi permissions to continue").assertExists()
        }
    }
}
