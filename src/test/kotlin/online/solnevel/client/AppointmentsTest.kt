package online.solnevel.client

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import kotlinx.serialization.json.JsonNull
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.obj
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.ui.AppointmentsScreen
import online.solnevel.client.ui.BookingScreen
import online.solnevel.client.ui.HTTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppointmentsTest : StubTest() {
    private fun appt(id: Int) = stub.rows("appointments").first { it.int("id") == id }

    @Test
    fun appointmentsListedOneConfirmedOneAskedToReschedule() {
        signIn()
        compose.setContent { HTTheme { AppointmentsScreen {} } }
        waitForText("Олег Соколов")
        compose.onAllNodesWithText("Подтвердить")[0].performClick()
        waitForText("✅ Вы подтвердили, что придёте")
        assertNotEquals(JsonNull, appt(1)["client_confirmed_at"])
        // The note dialog is a material3 AlertDialog with a text field, which never settles under
        // Robolectric (its platform-width dialog window re-measures forever): it is driven through
        // its own window's semantics, with frames stepped by hand.
        compose.onNodeWithText("Не смогу прийти").performClick()
        compose.mainClock.autoAdvance = false
        dialogAction("Пожелание (необязательно)", SemanticsActions.SetText) { it(AnnotatedString("Лучше вечером")) }
        dialogAction("Отправить", SemanticsActions.OnClick) { it() }
        stepUntil { appt(2).str("reschedule_note") == "Лучше вечером" }
        stepUntil { ShadowDialog.getLatestDialog()?.isShowing != true }   // it closes on success
        compose.mainClock.autoAdvance = true
        waitForText("🕒 Вы попросили перенести — специалист предложит новое время")
    }

    private fun openBooking() {
        signIn()
        compose.setContent { HTTheme { BookingScreen({}, {}, {}) } }
        waitForText("10:00")
    }

    @Test
    fun bookingWithDateSlotAndCommentAppearsInAppointments() {
        openBooking()
        compose.onNodeWithText("10:00").performClick()
        compose.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText("Комментарий")).performTextInput("Первая тренировка")
        compose.onNodeWithText("Отправить запрос").performScrollTo().performClick()
        waitForText("Запрос отправлен")
        val tomorrow = LocalDate.now().plusDays(1).toString()
        val booked = stub.rows("appointments").last()
        assertEquals(listOf(tomorrow, "10:00", "Первая тренировка", "pending"),
            listOf(booked.str("scheduled_date"), booked.str("scheduled_time"), booked.str("comment"), booked.str("status")))
    }

    @Test
    fun doctorNotCoveredByTheTariffShowsTheTariffCard() {
        openBooking()
        compose.onNodeWithText("Олег Соколов").performClick()
        waitForText("Запись к врачу не входит в ваш тариф «Тренер»")
        compose.onNodeWithText("Выбрать тариф").assertExists()
    }

    @Test
    fun refusedRequestShowsItsMessage() {
        openBooking()
        compose.onNodeWithText("11:00").performClick()
        // Someone else takes the slot before the client sends.
        stub.rows("appointments") += obj("id" to 99, "client_id" to 2, "specialist_id" to 10,
            "scheduled_date" to LocalDate.now().plusDays(1).toString(), "scheduled_time" to "11:00", "status" to "pending")
        compose.onNodeWithText("Отправить запрос").performScrollTo().performClick()
        waitForText("Это время уже занято — выберите другое")
    }
}
