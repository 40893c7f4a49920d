/*
 * The start, not a test: the stand-in server, then MainActivity under Robolectric (the Android host
 * here) as Android launches it. Once the app has loaded the catalog from the stand-in, the screen it
 * shows is written to target/screen.png. Run: mvn test -Dtest=Start
 */
package at.solmerel.gschichtl.stub

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.drawToBitmap
import at.solmerel.gschichtl.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val server = GameServer()
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(app)

    @Test
    fun start() {
        app.waitUntil(20_000) { server.requests > 0 }
        // The answer reaches the app on the main looper a moment after the stand-in sent it.
        repeat(10) { Thread.sleep(100); app.waitForIdle() }
        val screen = File("target/screen.png")
        screen.outputStream().use { app.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started; the screen is in ${screen.absolutePath}")
    }
}
