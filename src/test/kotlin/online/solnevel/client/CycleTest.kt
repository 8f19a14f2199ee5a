package online.solnevel.client

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import online.solnevel.client.stub.CabinetStub.Companion.str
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
        compose.onAllNodesWithText("Удалить")[0].performScrollTo().performClick()
        compose.waitUntil(10_000) { stub.rows("cycle_starts").none { it.str("start_date") == "2026-11-29" } }
        waitForText("Начало: 01.11.2026")
        assertEquals(2, stub.rows("cycle_starts").size)
    }
}
