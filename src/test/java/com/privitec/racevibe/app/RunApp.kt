package com.privitec.racevibe.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command: runs RaceVibeActivity under Robolectric (its host here) against the
 * stand-in server and writes what its first screen shows to the PNG named by args[0].
 */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty(StartApp.OutputProperty, args.firstOrNull() ?: "target/racevibe-start.png")
        val result = JUnitCore.runClasses(StartApp::class.java)
        result.failures.forEach { println(it.trace) }
        println(if (result.wasSuccessful()) "Wrote ${System.getProperty(StartApp.OutputProperty)}" else "The app did not start")
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        StubBackend.reset()
        val activity = launchApp()
        // Lets the opening motion of a first launch play to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppShellOpeningPolicy.totalMs + 500))
        // The first screen is the shell, with the first-run introduction over it.
        val windows = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.window?.decorView)
        val output = File(System.getProperty(OutputProperty))
        output.parentFile?.mkdirs()
        windows.forEachIndexed { index, view ->
            val file = if (index == 0) output else File(output.path.removeSuffix(".png") + "-dialog.png")
            file.outputStream().use { render(view).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun render(view: View): Bitmap =
        Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            .also { view.draw(Canvas(it)) }

    companion object {
        const val OutputProperty = "racevibe.start.png"
    }
}
