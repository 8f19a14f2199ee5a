/*
 * Compose tests of the legal screen against the seeded stub. open signs in, renders LegalScreen
 * and waits for seed content. consentState reads the state of the first medical_consents row. One
 * test accepts terms, withdraws consent and sends a refusal, checking the state after each step.
 * The other shows that a simple e-signature is refused with a wrong code and completes with the
 * issued one, which the test reads from esign_requests.
 */
package online.solnevel.client

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.ui.HTTheme
import online.solnevel.client.ui.LegalScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegalTest : StubTest() {
    private fun open() {
        signIn()
        compose.setContent { HTTheme { LegalScreen {} } }
        waitForText("Олег Соколов")
    }
    /**
     * Returns null while no consent row exists.
     */
    private fun consentState() = stub.rows("medical_consents").firstOrNull()?.str("state")

    @Test
    fun termsAcceptedConsentWithdrawnAndRefusalSent() {
        open()
        compose.onNodeWithText("Принять").performClick()
        // Substring match, as the accepted label carries more text after the word.
        waitForText("Принято", substring = true)
        compose.onNodeWithText("Отозвать согласие").performClick()
        compose.waitUntil(10_000) { consentState() == "withdrawn" }
        waitForText("согласие отозвано", substring = true)
        compose.onNodeWithText("Отказ от вмешательства").performClick()
        field("От чего вы отказываетесь").performTextInput("От МРТ")
        compose.onNodeWithText("Отправить отказ").performClick()
        compose.waitUntil(10_000) { consentState() == "refused" }
        // single: withdrawing and then refusing leave one consent row, updated in place, whose
        // details hold the typed reason.
        assertEquals("От МРТ", stub.rows("medical_consents").single().str("details"))
    }

    @Test
    fun eSignatureConfirmedWithItsCodeAndAWrongCodeRefused() {
        open()
        compose.onNodeWithText("Подписать простой электронной подписью").performClick()
        waitForText("Код из сообщения")
        val field = field("Код из сообщения")
        // single: opening the signature created exactly one pending request, and its code is read
        // straight from the stub.
        val code = stub.rows("esign_requests").single().str("code")
        // Chooses between two fixed six-digit codes so that the typed one always differs from the
        // issued one and must be refused.
        field.performTextInput(if (code == "000000") "111111" else "000000")
        compose.onNodeWithText("Подписать").performClick()
        waitForText("Неверный код подтверждения")
        // Replacement overwrites the wrong code instead of appending to it.
        field.performTextReplacement(code)
        compose.onNodeWithText("Подписать").performClick()
        compose.waitUntil(10_000) { stub.rows("signed_documents").isNotEmpty() }
        waitForText("Соглашение о ПЭП", substring = true)
        // Once confirmed, the request is removed from esign_requests.
        assertTrue(stub.rows("esign_requests").isEmpty())
    }
}
