/*
 * Camera QR scanning for pairing. QrScanner first asks for the camera permission, then runs the
 * replaceable qrCamera inside a LaunchedEffect that streams luminance frames through decodeQr and
 * parseQrDevice. The first frame that yields a device flips an AtomicBoolean and posts
 * onDeviceScanned to the main thread. Later frames are ignored until the screen resumes, which
 * resets the flag. The camera stays bound until the effect is cancelled, when the finally block
 * unbinds it and stops the analysis thread. Any other failure switches the screen to an error
 * message.
 */
package com.android.airlink.feature.qr

import android.Manifest
import android.content.pm.PackageManager
import android.widget.FrameLayout
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.android.airlink.designsystem.components.GlassButton
import com.android.airlink.designsystem.theme.TextSecondary
import com.android.airlink.domain.model.ConnectionType
import com.android.airlink.domain.model.Device
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.awaitCancellation
import org.json.JSONException
import org.json.JSONObject

/** Where [QrScanner] gets its frames: bound to [owner] until cancelled, preview shown in [container]; throws without a camera. */
internal fun interface QrCamera {
    /**
     * Suspends for as long as frames should flow. In the CameraX implementation, onFrame runs on
     * the analysis thread, not the main thread.
     */
    suspend fun run(container: FrameLayout, owner: LifecycleOwner, onFrame: (LuminanceSource) -> Unit)
}

/** CameraX on a phone; tests on the host put a stand-in here. */
internal var qrCamera = QrCamera { container, owner, onFrame ->
    val provider = ProcessCameraProvider.awaitInstance(container.context)
    val preview = Preview.Builder().build()
    preview.setSurfaceProvider(PreviewView(container.context).also(container::addView).surfaceProvider)
    // KEEP_ONLY_LATEST drops frames that arrive while a decode is still running, so slow decoding
    // never builds a backlog.
    val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
    // A dedicated single thread, so frames are decoded one at a time and off the main thread.
    val executor = Executors.newSingleThreadExecutor()
    analysis.setAnalyzer(executor) { image ->
        image.use {
            // The Y plane of YUV_420_888 is the luminance, one byte a pixel, rows rowStride apart.
            val y = it.planes[0]
            // Copies the whole plane, row padding included. Passing rowStride as the data width
            // lets ZXing skip that padding: with width 640 and rowStride 704, pixel (x, y) sits at
            // index y * 704 + x.
            val bytes = ByteArray(y.buffer.remaining()).also { b -> y.buffer.get(b) }
            onFrame(PlanarYUVLuminanceSource(bytes, y.rowStride, it.height, 0, 0, it.width, it.height, false))
        }
    }
    try {
        // Binding also ties the camera to owner's lifecycle. awaitCancellation then holds the
        // coroutine open until the effect is cancelled.
        provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        awaitCancellation()
    } finally {
        // Unbinds just these two use cases and stops the analysis thread, whether the coroutine
        // ended by cancellation or because binding threw.
        provider.unbind(preview, analysis)
        executor.shutdown()
    }
}

/** The peer a pairing code names, or null for any other text: not JSON, or JSON without id and name. */
internal fun parseQrDevice(text: String): Device? = try {
    // Any JSON object with id and name becomes a device. Missing model or pk become empty strings
    // via optString, capabilities is empty, the protocol version is 1, and the connection type is
    // UNKNOWN.
    val json = JSONObject(text)
    Device(json.getString("id"), json.getString("name"), json.optString("model"), json.optString("pk"), "", 1, ConnectionType.UNKNOWN)
} catch (e: JSONException) {
    null
}

/**
 * ZXing reports "no readable code in this frame" as a ReaderException, so most frames simply yield
 * null here.
 */
private fun decodeQr(frame: LuminanceSource): String? = try {
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(frame))).text
} catch (e: ReaderException) {
    null
}

@Composable
internal fun QrScanner(onDeviceScanned: (Device) -> Unit) {
    val context = LocalContext.current
    val permission = Manifest.permission.CAMERA
    // The permission is read once, when first remembered. After that only the launcher result
    // changes it, so a grant made elsewhere is not seen until this state is created again.
    var granted by remember { mutableStateOf(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) }
    val askPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    var failed by remember { mutableStateOf(false) }
    val owner = LocalLifecycleOwner.current
    // Lets the long-running frame callback call the latest onDeviceScanned without restarting the
    // camera effect.
    val onScan by rememberUpdatedState(onDeviceScanned)
    // The same FrameLayout is kept across recompositions; the camera adds its preview to it, and
    // AndroidView displays it.
    val container = remember { FrameLayout(context) }
    // One device per resume: the file picker it opens pauses this screen, coming back scans anew.
    val found = remember { AtomicBoolean() }
    // Runs on every resume. Clearing the flag lets the next code through, and nothing needs
    // undoing on pause.
    LifecycleResumeEffect(found) {
        found.set(false)
        onPauseOrDispose {}
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when {
            // Launches the system prompt; its result sets granted, and the camera branch appears
            // on the next recomposition.
            !granted -> GlassButton("Allow camera", { askPermission.launch(permission) })
            failed -> Text("Camera unavailable", color = TextSecondary)
            else -> {
                // Keyed on owner, so the camera restarts only when the lifecycle owner changes.
                // Leaving this branch cancels the effect, which unbinds the camera.
                LaunchedEffect(owner) {
                    try {
                        qrCamera.run(container, owner) { frame ->
                            val device = decodeQr(frame)?.let(::parseQrDevice)
                            // compareAndSet on the analysis thread lets only the first matching
                            // frame through per resume, even if several frames decode before the
                            // main thread runs.
                            if (device != null && found.compareAndSet(false, true)) {
                                // Hops to the main thread, because the frame callback runs on the
                                // analysis thread.
                                ContextCompat.getMainExecutor(context).execute { onScan(device) }
                            }
                        }
                    } catch (e: Exception) {
                        // Cancellation is the normal way to stop and must not show an error; any
                        // other exception, such as having no camera, sets failed, and nothing here
                        // clears it.
                        if (e !is CancellationException) failed = true
                    }
                }
                AndroidView({ container }, Modifier.fillMaxSize())
            }
        }
    }
}
