/*
 * Launches MainActivity through an Android Compose rule under Robolectric with no saved
 * preferences, and checks that the first screen shown is onboarding.
 */
package com.android.airlink

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * createAndroidComposeRule launches MainActivity itself before each test, so the test needs no
     * ActivityScenario of its own.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallStartsOnOnboarding() {
        rule.onNodeWithContentDescription("AirLink Logo").assertExists()
        rule.onNodeWithText("Device name").assertExists()
        rule.onNodeWithText("Bluetooth Services").assertExists()
        rule.onNodeWithText("Notification Alerts").assertExists()
        // On a fresh start the button begins disabled; OnboardingTest covers what enables it.
        rule.onNodeWithText("Get Started").assertIsNotEnabled()
    }
}
