package com.caldalin.networks.pos

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import posstub.PosStubServer
import java.io.File
import kotlin.system.exitProcess

/**
 * The start command: runs the POS server stand-in on this machine, points the app's server setting at
 * it and shows MainActivity under Robolectric (its host here), printing the screen's texts and saving a
 * PNG of it. Robolectric only starts through its JUnit runner, so main() drives JUnitCore.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        // Robolectric's native graphics library exists for x86_64 only; elsewhere no picture is taken.
        val native = System.getProperty("os.arch") in setOf("amd64", "x86_64")
        if (native) System.setProperty("robolectric.graphicsMode", "NATIVE")
        val server = PosStubServer(0).start()
        System.setProperty("pos.server.url", server.baseUrl)
        println("POS server stand-in: ${server.baseUrl}")
        val result = JUnitCore.runClasses(StartAppRun::class.java)
        result.failures.forEach { println(it.trace) }
        server.stop()
        exitProcess(if (result.wasSuccessful()) 0 else 1) // Robolectric leaves threads running
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartAppRun {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun show() {
        rule.waitUntil(15_000) { rule.onAllNodesWithText("دخول").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        println("Screen texts:")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { n ->
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  $it") }
            }
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") {
            println("No PNG: Robolectric's native graphics are not available on ${System.getProperty("os.arch")}")
            return
        }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val out = File("target/screenshots/start.png").absoluteFile.apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: ${out.path} (${bitmap.width}x${bitmap.height})")
    }
}
