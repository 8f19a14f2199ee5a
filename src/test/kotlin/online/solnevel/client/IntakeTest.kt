/*
 * One Compose test of the intake form, signed in as the seed's second client. It saves a draft and
 * checks how the answers were stored. It then fills the medical section and submits, which routes
 * through the medical consent prompt before the form counts as sent. intake reads that client's
 * single intake row from the stub after each step.
 */
package online.solnevel.client

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.JsonNull
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.ui.HTTheme
import online.solnevel.client.ui.IntakeScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntakeTest : StubTest() {
    /**
     * single throws unless exactly one intake row has client_id 2, the id of the account this test
     * signs in with.
     */
    private fun intake() = stub.rows("intakes").single { it.str("client_id") == "2" }

    @Test
    fun draftSavedThenSubmittedThroughTheMedicalConsent() {
        signIn("boris@example.com", "secret2")
        compose.setContent { HTTheme { IntakeScreen {} } }
        waitForText("Похудеть")
        compose.onNodeWithText("Похудеть").performClick()
        field("Рост, см").performTextInput("170")
        compose.onNodeWithText("Сохранить черновик").performScrollTo().performClick()
        waitForText("Черновик сохранён")
        // Answers are stored grouped by section; the general section must hold exactly the goal
        // and the height, the height as a string.
        assertEquals("{\"goal\":\"Похудеть\",\"height\":\"170\"}", intake()["answers"]!!.let { (it as kotlinx.serialization.json.JsonObject)["general"].toString() })
        // A saved draft leaves submitted_at as JSON null.
        assertEquals(JsonNull, intake()["submitted_at"])
        // The medical section needs the consent: the server's 403 leads through it.
        compose.onNodeWithText("Здоровье").performScrollTo().performClick()
        field("Хронические заболевания").performTextInput("Нет")
        compose.onNodeWithText("Отправить врачу").performScrollTo().performClick()
        waitForText("Разрешите доступ к анкете")
        // One click grants the consent and repeats the submission, so both the sent message and a
        // medical consent row follow.
        compose.onNodeWithText("Разрешить и сохранить").performClick()
        waitForText("Анкета отправлена врачу")
        assertNotEquals(JsonNull, intake()["submitted_at"])
        assertTrue(stub.rows("consents").any { it.str("type") == "medical" })
    }
}
