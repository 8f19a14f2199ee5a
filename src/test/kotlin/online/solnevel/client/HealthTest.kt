/*
 * A Compose walk through the health screen over seed data. The test signs in and renders
 * HealthScreen with an intake callback, three no-op ones and true. It checks open tasks,
 * conclusions, prescriptions, lab results with their history dialog, an article and a specialist
 * card. scrollTo scrolls the single scrollable node until a node containing the text exists.
 * absent asserts that no node carries the exact text at all.
 */
package online.solnevel.client

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import online.solnevel.client.ui.HTTheme
import online.solnevel.client.ui.HealthScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthTest : StubTest() {
    private fun scrollTo(text: String) =
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))

    private fun absent(text: String) = assertTrue(compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())

    @Test
    fun healthShowsTheSeedsRecordOpensDynamicsAndArticle() {
        val user = signIn()
        var opened = ""
        compose.setContent { HTTheme { HealthScreen(user, { opened = "intake" }, {}, {}, true, {}) } }
        waitForText("Пересдать ферритин")
        absent("Взвеситься")                                  // a done task is not open
        compose.onNodeWithText("Приём").performClick()
        // The intake button fired the callback passed to the screen.
        assertTrue(opened == "intake")
        scrollTo("Ферритин через 2 месяца")                   // the first conclusion opens expanded
        scrollTo("Витамин D3")
        absent("Омега-3")                                     // a cancelled prescription is hidden
        scrollTo("Гемоглобин")
        // The first node with this name opens the result dialog with its history.
        compose.onAllNodesWithText("Ферритин")[0].performClick()
        waitForText("22 нг/мл")                               // the older result too
        compose.onNodeWithText("10.08.2026").assertExists()
        compose.onNodeWithText("Закрыть").performClick()
        scrollTo("Первичный приём")
        scrollTo("Железо в питании")
        compose.onNodeWithText("Железо в питании").performClick()
        waitForText("Источники железа")
        // The article closes with an author line giving the specialist's role in parentheses.
        compose.onNodeWithText("— Олег Соколов (врач)").assertExists()
        compose.onNodeWithText("Закрыть").performClick()
        scrollTo("Врач-терапевт")
        // Substring match, because the card line holds more than the license and field.
        compose.onNodeWithText("лицензия ЛО-77-01-000111 · терапия", substring = true).assertExists()
    }
}
