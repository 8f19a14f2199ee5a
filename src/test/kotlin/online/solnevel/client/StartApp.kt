package online.solnevel.client

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the stand-in server with its seed data, App and MainActivity under
 * Robolectric, and a PNG of the screen shown in target/start.png. With -Dopen=<target> the seed's
 * client signs in on the login screen first, and MainActivity starts again with that "open" extra.
 * Left out of `mvn test`; run it with `mvn -q test -Dtest=StartApp [-Dopen=...]`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : StubTest() {
    private fun screenshot(scenario: ActivityScenario<MainActivity>, file: File) {
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val window = activity.window
            val bmp = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(window, bmp, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            file.parentFile!!.mkdirs()
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Start: ${file.absolutePath}")
    }

    @Test
    fun start() {
        val open = System.getProperty("open")?.takeIf { it.isNotBlank() }
        var scenario = launch()
        waitForText("Вход в кабинет")
        if (open != null) {
            field("Почта").performTextInput("anna@example.com")
            field("Пароль").performTextInput("secret1")
            compose.onNodeWithText("Войти").performClick()
            waitForText("Здравствуйте, Анна!")
            scenario.close()
            scenario = launch(open)
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Здравствуйте, Анна!")).fetchSemanticsNodes().isEmpty() }
        }
        screenshot(scenario, File("target/start.png"))
    }
}
