/*
 * Checks QR pairing end to end in the Compose UI. The test renders this device's code, decodes it
 * with ZXing and checks its fields and key. It then feeds scanned frames in through
 * StandInQrCamera: a foreign code is ignored, and a peer's code leads to a full send. shownCode
 * draws the real window into a bitmap and crops it to the QR code node's bounds, so it reads
 * exactly what the screen shows. The content resolver is primed with a source photo and a capture
 * stream for the download. NearbyPeer advertises and answers connects, so the send can finish and
 * the bytes be compared.
 */
package com.android.airlink.feature.qr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.android.airlink.MainActivity
import com.android.airlink.NearbyPeer
import com.android.airlink.app
import com.android.airlink.core.permissions.PermissionManager
import com.android.airlink.pickFile
import com.android.airlink.shown
import com.android.airlink.startOnDiscovery
import com.android.airlink.until
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboCursor

/**
 * Native graphics makes view.draw produce real pixels, which the QR decoder needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp-xxhdpi")
class QrPairingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** Draws the window as the screen shows it and decodes the QR code image within it. */
    private fun ActivityScenario<MainActivity>.shownCode(): String {
        // boundsInWindow uses the same pixel space as the decor view bitmap, so it can crop the
        // screen shot directly.
        val bounds = rule.onNodeWithContentDescription("QR code").fetchSemanticsNode().boundsInWindow
        lateinit var screen: Bitmap
        // onActivity runs its block before returning, so screen is set when the crop below reads
        // it.
        onActivity {
            val view = it.window.decorView
            screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { b -> view.draw(Canvas(b)) }
        }
        val code = Bitmap.createBitmap(screen, bounds.left.toInt(), bounds.top.toInt(), bounds.width.toInt(), bounds.height.toInt())
        val pixels = IntArray(code.width * code.height).also { code.getPixels(it, 0, code.width, 0, 0, code.width, code.height) }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(code.width, code.height, pixels)))
        // The crop holds nothing but the code, so reading it as a pure barcode is the fallback when
        // scaling has blurred it for the finder-pattern search.
        return listOf(DecodeHintType.TRY_HARDER, DecodeHintType.PURE_BARCODE).firstNotNullOfOrNull {
            // Tries each hint alone and keeps the first text that decodes; runCatching turns a
            // failed read into null so the next hint is tried.
            runCatching { QRCodeReader().decode(image, mapOf(it to true)).text }.getOrNull()
        } ?: error("The shown QR code does not decode")
    }

    @Test
    fun myCodeNamesThisDeviceAndAScannedPeerIsSentTo() {
        shadowOf(app).grantPermissions(*PermissionManager.allRequiredPermissions.toTypedArray())
        // Bytes vary with the index, so the final comparison would catch shifted or truncated
        // data.
        val photo = ByteArray(300) { (it * 3).toByte() }
        val resolver = shadowOf(app.contentResolver)
        // The queried name and size, 300, describe the same stream the supplier returns.
        resolver.setCursor(Uri.parse("content://docs/photo.jpg"), RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            setResults(arrayOf(arrayOf("photo.jpg", 300L)))
        })
        resolver.registerInputStreamSupplier(Uri.parse("content://docs/photo.jpg")) { ByteArrayInputStream(photo) }
        val saved = ByteArrayOutputStream()
        // Captures whatever the receiver writes to this download URI, for the final byte
        // comparison.
        resolver.registerOutputStreamSupplier(Uri.parse("content://media/external/downloads/1")) { saved }
        val peer = NearbyPeer { rule.until(it) }
        rule.startOnDiscovery().use { scenario ->
            // Discovery sees the peer (with its BLE address) before its code is scanned.
            peer.advertise()
            rule.onNodeWithContentDescription("Scan").performClick()
            val mine = JSONObject(scenario.shownCode())
            // The code must carry this device's id, name and Build.MODEL.
            assertEquals(listOf("self-id", "My Phone", Build.MODEL), listOf(mine["id"], mine["name"], mine["model"]))
            // Without AndroidKeyStore on the host every profile read makes a new pair, so the key is
            // checked for being this device's kind of key (EC, X.509, Base64) rather than one value.
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(mine.getString("pk"), 0)))
            assertTrue(key is ECPublicKey)

            // The original camera is kept so the finally block can restore it for later tests.
            val camera = qrCamera
            qrCamera = StandInQrCamera
            try {
                rule.onNodeWithText("Scan").performClick()
                rule.waitForIdle()
                // feed returns true only while the scanner holds a frame callback, so this also
                // shows that the scan screen is open.
                assertTrue(StandInQrCamera.feed(generateQrCodeBitmap("https://example.com/menu", 400, 400)))
                rule.waitForIdle()
                // A non-peer code must not launch any activity, such as opening the URL.
                scenario.onActivity { assertNull(shadowOf(it).nextStartedActivityForResult) }
                // The scanner stays on its prompt after the foreign code.
                rule.onNodeWithText("Point camera at the other device's QR code").assertIsDisplayed()

                val peerCode = """{"id":"peer-1","name":"Pixel Peer","model":"Pixel 9","pk":"a2V5"}"""
                // The JSON has the id, name, model and pk fields that a peer's code carries.
                assertTrue(StandInQrCamera.feed(generateQrCodeBitmap(peerCode, 400, 400)))
                rule.waitForIdle()
                // Picks the photo registered above, so the send has a file to offer.
                rule.pickFile(scenario)
                rule.onNodeWithText("Pixel Peer").assertIsDisplayed()

                // The QR code carries no BLE address: the send goes to the copy that discovery sees.
                rule.onNodeWithText("Send now").performClick()
                peer.hostGroup() // answers the connect request written to the peer's GATT
                // The send waits until the receiving side offers the transfer with an Accept
                // prompt.
                rule.until { rule.shown("Accept") }
                rule.onNodeWithText("photo.jpg").assertExists()
                rule.onNodeWithText("Accept").performClick()
                rule.until { rule.shown("Sent 1 file") }
                // The captured download must match the source photo byte for byte.
                assertArrayEquals(photo, saved.toByteArray())
            } finally {
                // Restored even when an assertion fails, so qrCamera does not leak into other
                // tests.
                qrCamera = camera
            }
        }
    }

    @Test
    fun foreignCodeIsNoPeer() {
        // Neither a Wi-Fi network code nor JSON without device fields parses as a device, so
        // parseQrDevice returns null.
        assertNull(parseQrDevice("WIFI:S:CoffeeShop;T:WPA;P:secret;;"))
        assertNull(parseQrDevice("""{"url":"https://example.com"}"""))
    }
}
