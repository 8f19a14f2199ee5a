/*
 * Compose tests of the cycle screen against the seeded stub. One test deletes the newest recorded
 * start and checks that both the screen and the cycle_starts table lose it. The other adds a start
 * through the screen's dialog, leaves the date untouched and expects today's date to be saved and
 * shown.
 */
package online.solnevel.client

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import online.solnevel.client.stub.CabinetStub.Companion.str
import java.time.LocalDate
import org.robolectric.shadows.ShadowDialog
import online.solnevel.client.ui.CycleScreen
import online.solnevel.client.ui.HTTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CycleTest : StubTest() {
    @Test
    fun phasesAndLogShownAndAStartDeleted() {
        signIn()
        compose.setContent { HTTheme { CycleScreen {} } }
        waitForText("Начало: 29.11.2026")
        waitForText("Фолликулярная")
        // Index 0 takes the first delete button, which the wait below expects to belong to the
        // start shown in the header.
        compose.onAllNodesWithText("Удалить")[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { stub.rows("cycle_starts").none { it.str("start_date") == "2026-11-29" } }
        waitForText("Начало: 01.11.2026")
        // One row deleted leaves two, so the seed holds three starts.
        assertEquals(2, stub.rows("cycle_starts").size)
    }

    @Test
    fun startAddedThroughTheScreensDialog() {
        signIn()
        compose.setContent { HTTheme { CycleScreen {} } }
        waitForText("Начало: 29.11.2026")
        compose.onNodeWithText("+ Отметить первый день").performClick()
        // The add dialog holds a text field (StubTest): it is driven through its own window.
        compose.mainClock.autoAdvance = false
        dialogAction("Сохранить", SemanticsActions.OnClick) { it() }
        // No date is entered, so the saved start is expected to be the dialog's default of today.
        val today = LocalDate.now()
        stepUntil { stub.rows("cycle_starts").any { it.str("start_date") == today.toString() } }
        stepUntil { ShadowDialog.getLatestDialog()?.isShowing != true }   // it closes once saved
        compose.mainClock.autoAdvance = true
        // The table stores ISO yyyy-MM-dd, while the screen shows dd.MM.yyyy, hence the two
        // formats.
        waitForText("Начало: " + today.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")))
    }
}
