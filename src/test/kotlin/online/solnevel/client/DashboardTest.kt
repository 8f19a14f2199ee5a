/*
 * Compose tests of the dashboard against the seeded stub. showDashboard signs in and renders the
 * screen with the returned user, the literal 1 and fourteen callbacks. Each callback writes a
 * section name into the shared opened field, so a test can read which navigation a click asked
 * for. The tests check seed counts and quick actions, a refused and then accepted weight entry,
 * and that the month report click starts a browser intent.
 */
package online.solnevel.client

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import java.time.LocalDate
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.ui.DashboardScreen
import online.solnevel.client.ui.HTTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest : StubTest() {
    /**
     * Holds the section named by the most recent dashboard callback; it stays empty until a click
     * fires one.
     */
    private var opened = ""

    private fun showDashboard() {
        val user = signIn()
        compose.setContent {
            HTTheme {
                DashboardScreen(
                    user, 1, { opened = "notifications" }, { opened = "appointments" }, { opened = "chat" },
                    { opened = "plans" }, { opened = "gym-dates" }, { opened = "profile" }, { opened = "food-diary" },
                    { opened = "steps" }, { opened = "subscription" }, { opened = "intake" }, { opened = "health" },
                    { opened = "workouts" }, { opened = "photos" }, { opened = "booking" },
                )
            }
        }
    }

    @Test
    fun overviewShowsSeedCountsAndQuickActionsOpenSections() {
        showDashboard()
        // Two active assignments in the seed, one open control task, two specialists.
        waitForText("2 активных")
        compose.onNodeWithText("Ирина Волкова").assertExists()
        // The active-plans count is itself the link to plans.
        compose.onNodeWithText("2 активных").performClick()
        assertEquals("plans", opened)
        // performScrollTo brings the tile into view first, since a click needs the node on screen.
        compose.onNodeWithText("Здоровье").performScrollTo().performClick()
        assertEquals("health", opened)
        compose.onNodeWithText("Фото прогресса").performScrollTo().performClick()
        assertEquals("photos", opened)
    }

    @Test
    fun weightWithCommaIsSavedAsDecimal() {
        showDashboard()
        waitForText("2 активных")
        // A weight the server refuses stays in the field, and its message shows.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("0")
        // Index 1 picks the second node showing the scale emoji, which is the one that submits the
        // weight.
        compose.onAllNodesWithText("⚖️")[1].performScrollTo().performClick()
        waitForToast("Некорректный вес")
        // The refused 0 is still in the field and gets replaced, not appended to; 72,5 is written
        // with a decimal comma.
        compose.onNode(hasSetTextAction()).assert(hasText("0")).performTextReplacement("72,5")
        compose.onAllNodesWithText("⚖️")[1].performScrollTo().performClick()
        compose.waitUntil(10_000) { stub.rows("measurements").any { it.str("date") == LocalDate.now().toString() } }
        // The stub stored 72.5, so the comma became a decimal point before the request went out.
        assertEquals("72.5", stub.rows("measurements").last()["weight"].toString())
    }

    @Test
    fun monthReportOpensTheLinkInTheBrowser() {
        showDashboard()
        waitForText("2 активных")
        val prev = LocalDate.now().minusMonths(1)
        // The report link is found by the previous month's year inside its label, and index 0
        // takes the first such node.
        compose.onAllNodesWithText(prev.year.toString(), substring = true)[0].performScrollTo().performClick()
        val app = shadowOf(compose.activity)
        // peekNextStartedActivity leaves the intent in place, so nextStartedActivity below still
        // returns it.
        compose.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        val intent: Intent = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The path ends in the year and a zero-padded month: a month value of 3 becomes 03, giving
        // the year, a dash and 03.
        assertEquals("https://portal.example/reports/1/%04d-%02d".format(prev.year, prev.monthValue), intent.data.toString())
    }
}
