// Part of the stand-ins: the start command. Starts MainActivity under Robolectric with the stand-in
// server running, prints the texts on the screen and writes target/driver-start.png.
package de.velrarex.driver

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import de.velrarex.driver.stubs.StubHost
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class DriverStart {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = StubHost.start()
    }).around(compose)

    /** Every text and field value on the screen, top to bottom. */
    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }

    @Test
    fun start() {
        // The start is settled when the version check has answered (the retry button goes away
        // when the version is allowed) and no stored login is being checked.
        compose.waitUntil(30_000) {
            val shown = texts()
            "Anmelden" in shown && ("Erneut prüfen" !in shown ||
                shown.any { it.startsWith("Pflichtupdate") || it.startsWith("Versionsfreigabe nicht erreichbar") })
        }
        compose.waitForIdle()
        println("---- Screen texts ----")
        texts().filter { it.isNotBlank() }.forEach(::println)
        val picture = File("target/driver-start.png")
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("---- Picture: ${picture.absolutePath} ----")
    }
}
