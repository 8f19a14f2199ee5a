/*
 * Compose tests of plans, a workout session and gym dates against the seeded stub. completedAt
 * reads an assignment's completed_at, where JsonNull means not done, and the tests poll it after
 * their actions. runWorkout drives the two-exercise session and takes a hook that runs before the
 * final tap, which the failure test uses to end the session. The gym-date test runs under a zone
 * west of UTC and restores the default zone in finally.
 */
package online.solnevel.client

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import java.util.TimeZone
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.ui.ClientPlansScreen
import online.solnevel.client.ui.GymDatesScreen
import online.solnevel.client.ui.HTTheme
import online.solnevel.client.ui.WorkoutSessionScreen
import kotlinx.serialization.json.JsonNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import online.solnevel.client.net.Api

@RunWith(RobolectricTestRunner::class)
class PlansTest : StubTest() {
    /**
     * first throws if no assignment has the id.
     */
    private fun completedAt(id: Int) = stub.rows("assignments").first { it.int("id") == id }["completed_at"]

    @Test
    fun planMarkedDoneThenBackToActive() {
        signIn()
        // Stays -1 unless onStartWorkout fires with an assignment id.
        var started = -1
        var booking = false
        compose.setContent { HTTheme { ClientPlansScreen(onStartWorkout = { started = it }, onBookConsultation = { booking = true }) } }
        waitForText("Шаги каждый день")
        // A list with plans offers the consultation under its cards.
        compose.onNodeWithText("Записаться на консультацию").performScrollTo().performClick()
        assertTrue(booking)
        compose.onNodeWithText("Силовая: ноги и спина").performClick()
        compose.onNodeWithText("▶ Начать тренировку").performClick()
        // The strength plan starts workout 1, the same assignment that runWorkout opens and
        // completedAt(1) checks.
        assertEquals(1, started)
        compose.onNodeWithText("Силовая: ноги и спина").performClick()
        compose.onNodeWithText("Шаги каждый день").performClick()
        compose.onNodeWithText("Отметить выполненным").performClick()
        // completed_at turns from JsonNull to a value once the stub saved the completion.
        compose.waitUntil(10_000) { completedAt(2) != JsonNull }
        // Done rows leave the active filter and show under "Выполненные".
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Шаги каждый день").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Выполненные").performClick()
        compose.onNodeWithText("Шаги каждый день").performClick()
        compose.onNodeWithText("Вернуть в активные").performClick()
        // Returning the plan to active clears completed_at back to JsonNull.
        compose.waitUntil(10_000) { completedAt(2) == JsonNull }
        compose.onNodeWithText("Анализы · Олег Соколов", substring = true).performClick()
        waitForText("Общий анализ крови")
    }

    private fun runWorkout(beforeLastSet: () -> Unit = {}) {
        signIn()
        compose.setContent { HTTheme { WorkoutSessionScreen(1) {} } }
        waitForText("Присед")
        compose.onNodeWithText("Присед").performClick()
        compose.onNodeWithText("Подход 1 из 2", substring = true).assertExists()
        compose.onNodeWithText("Готово, отдых").performClick()
        // The 5 s rest runs out, then the second and last set.
        compose.mainClock.advanceTimeBy(6_000)
        waitForText("Подход 2 из 2", substring = true)
        compose.onNodeWithText("Готово! Упражнение завершено").performClick()
        compose.onNodeWithText("Тяга").performClick()
        // Runs after the second exercise is opened and before its finishing tap, which sends the
        // completion.
        beforeLastSet()
        compose.onNodeWithText("Готово! Упражнение завершено").performClick()
    }

    @Test
    fun workoutSessionRunToItsEndCompletesTheAssignment() {
        runWorkout()
        compose.waitUntil(10_000) { completedAt(1) != JsonNull }
    }

    @Test
    fun workoutWhoseCompletionFailsSaysSo() {
        runWorkout { Api.clearSession() }   // the session ends during the workout
        waitForToast("Не удалось отметить план выполненным")
        // The failed request left the assignment open in the stub.
        assertEquals(JsonNull, completedAt(1))
    }

    @Test
    fun gymDateAddedAndRemovedKeepsThePickedDayWestOfUtc() {
        signIn()
        compose.setContent { HTTheme { GymDatesScreen {} } }
        waitForText("Дат пока нет — добавьте первую")
        val zone = TimeZone.getDefault()
        // Material date pickers report the selection as UTC-midnight millis; read in a zone west
        // of UTC, that instant falls on the previous day, which the assertions rule out.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
        // finally restores the zone, so later tests run in the default zone even when an assertion
        // fails.
        try { pickFifteenthOfNextMonth() } finally { TimeZone.setDefault(zone) }
    }

    private fun pickFifteenthOfNextMonth() {
        // The 15th of next month is always in the future and away from month edges.
        val day = LocalDate.now().plusMonths(1).withDayOfMonth(15)
        compose.onNodeWithText("Добавить дату").performClick()
        compose.onNodeWithContentDescription("Switch to text input mode").performClick()
        // Text input takes the digits with no separators in month, day, year order: month 3 gives
        // 03, then 15, then the year.
        compose.onNode(hasSetTextAction()).performTextInput("%02d15%d".format(day.monthValue, day.year))
        compose.onNodeWithText("Добавить").performClick()
        waitForText("15.%02d.%d".format(day.monthValue, day.year))
        // The dates array holds the ISO form of exactly the day picked.
        assertEquals("[\"$day\"]", stub.rows("gym_dates").single()["dates"].toString())
        compose.onNodeWithContentDescription("Удалить").performClick()
        waitForText("Дат пока нет — добавьте первую")
        // After deletion the array no longer holds that single day.
        assertNotEquals("[\"$day\"]", stub.rows("gym_dates").single()["dates"].toString())
    }
}
