/*
 * Works as a way to capture a screenshot rather than as a check. It builds MainActivity under
 * Robolectric's native graphics, lets the main looper run, draws the decor view into a bitmap and
 * writes the bitmap out as a PNG.
 */
package com.android.airlink

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** Starts MainActivity as the launcher would and saves what it shows as a PNG (README: start). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1200dp")
class StartApp {
    @Test
    fun start() {
        // setup takes the activity through create, start, resume and visible, as a launch would.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Twenty idles of 100 ms each move the main looper 2 s forward, so posted work can settle
        // before the view is drawn.
        repeat(20) { ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path comes from the airlink.screen system property, or falls back to
        // target/airlink-start.png. It is made absolute so the printed path is complete.
        val file = File(System.getProperty("airlink.screen", "target/airlink-start.png")).absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AirLink screen saved to $file")
    }
}
