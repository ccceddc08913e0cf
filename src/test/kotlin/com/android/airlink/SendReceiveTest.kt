/*
 * One long scenario covers three steps: a two-file send that the same app also receives, then a
 * declined offer, then the history of both. NearbyPeer plays the remote side's Bluetooth and
 * network join. The content resolver shadow supplies the picked document, stalls its upload
 * halfway, and captures what gets saved into two download outputs. The Compose clock is manual
 * throughout, so every wait goes through until, which advances it by hand.
 */
package com.android.airlink

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.android.airlink.core.notification.FileTransferService
import com.android.airlink.core.permissions.PermissionManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.SequenceInputStream
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboCursor

/**
 * The app sends to itself over loopback: files picked for the peer go out through the transfer
 * screen and come back in through the app's own receive server and dialog.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class SendReceiveTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = shadowOf(app.contentResolver)
    /**
     * NearbyPeer waits through until, so every step it takes also moves the manual clock forward.
     */
    private val peer = NearbyPeer { rule.until(it) }

    /**
     * Tapping the peer opens the picker. Its result carries all [uris] in one ClipData, with the
     * first as the root item and the others added after it. Once Send now is pressed, hostGroup
     * lets the connection complete, and the receiving side then shows Accept.
     */
    private fun offer(scenario: ActivityScenario<MainActivity>, vararg uris: Uri) {
        rule.until { rule.shown("Pixel Peer") }
        rule.onNodeWithText("Pixel Peer").performClick()
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult.intent
            // newRawUri takes the first uri, so uris must hold at least one entry.
            val clip = ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { u -> addItem(ClipData.Item(u)) } }
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
        rule.until { rule.shown("Send now") }
        rule.onNodeWithText("Send now").performClick()
        // The peer answers with group credentials for port 8888 and lets the network join succeed.
        // Only after that does the incoming offer appear.
        peer.hostGroup()
        rule.until { rule.shown("Accept") }
    }

    @Test
    fun pickedFilesArriveWholeAndAreListed_declinedOfferSavesNothing() {
        // Granting every required permission is what lets Get Started be pressed without the
        // onboarding grant taps.
        shadowOf(app).grantPermissions(*PermissionManager.allRequiredPermissions.toTypedArray())
        // a holds the 200 bytes 0 to 199. b holds 200 bytes of i × 7 cut to a byte, written to the
        // cache dir and sent as a file uri.
        val a = ByteArray(200) { it.toByte() }
        val b = File(app.cacheDir, "b.bin").apply { writeBytes(ByteArray(200) { (it * 7).toByte() }) }
        // a.txt comes from a document provider; its second read (the upload) stalls halfway until released.
        val aUri = Uri.parse("content://docs/document/a.txt")
        // This latch holds the second half of a.txt's upload until the test has seen the progress
        // stop at 25%.
        val half = CountDownLatch(1)
        var opens = 0
        resolver.setCursor(aUri, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            setResults(arrayOf(arrayOf("a.txt", 200L)))
        })
        resolver.registerInputStreamSupplier(aUri) {
            // The first open gets the whole file. Later opens get the first 100 bytes, then a
            // stream whose single read waits on half for up to 20 s and returns -1, then the last
            // 100 bytes. SequenceInputStream moves on at that -1, so all 200 bytes still arrive.
            if (opens++ == 0) ByteArrayInputStream(a)
            else SequenceInputStream(Collections.enumeration(listOf(
                ByteArrayInputStream(a, 0, 100), object : InputStream() { override fun read() = half.await(20, TimeUnit.SECONDS).let { -1 } }, ByteArrayInputStream(a, 100, 100))))
        }
        // Two byte buffers are registered at the downloads uris numbered 1 and 2, where the two
        // received files are expected to be written.
        val saved = List(2) { ByteArrayOutputStream() }
        saved.forEachIndexed { i, out -> resolver.registerOutputStreamSupplier(Uri.parse("content://media/external/downloads/${i + 1}")) { out } }

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.mainClock.autoAdvance = false
            rule.until { rule.shown("Get Started") }
            rule.onNodeWithText("Get Started").performClick()
            peer.advertise()
            offer(scenario, aUri, Uri.fromFile(b))
            // Two files of 200 B each make 400 B.
            rule.onNodeWithText("2 files (400 B)").assertExists()
            rule.onNodeWithText("a.txt, b.bin").assertExists()
            // The offer's lines stand one above another rather than drawn over each other.
            assertTrue(rule.onNodeWithText("a.txt, b.bin").getBoundsInRoot().bottom <= rule.onNodeWithText("Accept").getBoundsInRoot().top)
            rule.onNodeWithText("Accept").performClick()
            // 25% is 100 of the 400 bytes: a.txt's upload is stalled after its first half, so
            // progress stays there.
            rule.until { rule.shown("25% ·") }
            rule.onNodeWithText("Sending…").assertExists()

            // Robolectric only records a started service, so the test takes that intent, builds
            // FileTransferService from it, and runs onCreate and onStartCommand with startId 1.
            val started = shadowOf(app).nextStartedService
            assertEquals(FileTransferService::class.java.name, started.component?.className)
            Robolectric.buildService(FileTransferService::class.java, started).create().startCommand(0, 1)
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            // Both ends of this transfer run here: two files going out, two coming in.
            rule.until { notifications.getNotification(1001)?.extras?.getString(Notification.EXTRA_TITLE)?.endsWith(" 4 file(s)") == true }

            // Releasing the latch lets the stalled read return -1, and the stream goes on to
            // a.txt's last 100 bytes.
            half.countDown()
            rule.until { rule.shown("Sent 2 files") && rule.shown("Received 2 files") }
            // Both files must arrive byte for byte, in the order they were picked.
            assertArrayEquals(a, saved[0].toByteArray())
            assertArrayEquals(b.readBytes(), saved[1].toByteArray())
            rule.onAllNodesWithText("Done").onFirst().performClick() // the dialog's and the screen's
            // Waits until the dialog's Done has gone and only the screen's Done is left.
            rule.until { rule.onAllNodesWithText("Done").fetchSemanticsNodes().size == 1 }
            rule.onNodeWithText("Done").performClick()

            offer(scenario, Uri.fromFile(b))
            rule.onNodeWithText("Decline").performClick()
            rule.until { rule.shown("Declined by Pixel Peer") }
            // Still only two inserts, so the declined file created no new download.
            assertEquals(2, resolver.insertStatements.size)

            rule.onNodeWithText("Done").performClick()
            // Waits for the declined message to clear before History is opened.
            rule.until { !rule.shown("Declined") }
            rule.onNodeWithContentDescription("History").performClick()
            // Each file is listed twice, once sent and once received, because both ends of the
            // transfer ran in this app.
            rule.until { rule.onAllNodesWithContentDescription("Received").fetchSemanticsNodes().size == 2 }
            rule.onAllNodesWithContentDescription("Sent").assertCountEquals(2)
            listOf("a.txt", "b.bin").forEach { rule.onAllNodesWithText(it).assertCountEquals(2) }
        }
    }
}
