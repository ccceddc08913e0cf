// Stand-in for the camera hardware, compiled only into host builds (Robolectric has no camera):
// a test sets `qrCamera = StandInQrCamera`, opens the Scan tab and hands it frames with feed().
package com.android.airlink.feature.qr

import android.graphics.Bitmap
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.LuminanceSource
import com.google.zxing.RGBLuminanceSource
import kotlinx.coroutines.awaitCancellation

internal object StandInQrCamera : QrCamera {
    private var onFrame: ((LuminanceSource) -> Unit)? = null

    override suspend fun run(container: FrameLayout, owner: LifecycleOwner, onFrame: (LuminanceSource) -> Unit) {
        this.onFrame = onFrame
        try {
            awaitCancellation()
        } finally {
            this.onFrame = null
        }
    }

    /** Hands [frame] to the open scanner as a camera frame; false when no scanner is open. */
    fun feed(frame: Bitmap): Boolean {
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        return onFrame?.invoke(RGBLuminanceSource(frame.width, frame.height, pixels)) != null
    }
}
