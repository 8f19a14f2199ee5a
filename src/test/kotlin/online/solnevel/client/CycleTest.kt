package online.solnevel.client

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import online.solnevel.client.stub.CabinetStub.Companion.str
import java.time.LocalDate
import online.solnevel.client.net.CycleData
import online.solnevel.client.ui.CycleScreen
import online.solnevel.client.ui.CycleScreenButton
import online.solnevel.client.ui.HTTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    @Test
    fun startAddedThroughTheDialogsButton() {
        // The add dialog holds a text field, which doesn't settle under Robolectric (README): its
        // save button is composed alone, with the dialog's state.
        signIn()
        val day = LocalDate.now().minusDays(2).toString()
        val adding = mutableStateOf(true)
        val data = mutableStateOf<CycleData?>(null)
        compose.setContent {
            HTTheme { CycleScreenButton(rememberCoroutineScope(), {}, mutableStateOf(day), adding, data, mutableStateOf(null)) }
        }
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(10_000) { !adding.value && data.value != null }
        assertTrue(stub.rows("cycle_starts").any { it.str("start_date") == day })
        assertEquals(day, data.value!!.log.first().start_date)
    }
}
