package online.solnevel.client

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import online.solnevel.client.net.Api
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.stub.SubscriptionRoutes
import online.solnevel.client.ui.HTTheme
import online.solnevel.client.ui.SubscriptionScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest : StubTest() {
    /**
     * Signs in first so the screen's first load uses that account's session, then waits for the
     * text that shows the load has finished.
     */
    private fun open(email: String, password: String, firstText: String) {
        signIn(email, password)
        compose.setContent { HTTheme { SubscriptionScreen {} } }
        waitForText(firstText)
    }

    /**
     * Scrolls the screen's one scrollable container until a node with this text is composed and on
     * screen. Rows further down may not be in the tree before that.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /** Leaving the app for the payment page and coming back. */
    private fun returnFromBrowser() {
        // Dropping to STARTED and back to RESUMED makes the activity pause and resume, as when the
        // user leaves the browser and the app comes back.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun tariffsStatusAndUpsellShown() {
        open("anna@example.com", "secret1", "Тариф «Тренер» активен")
        compose.onNodeWithText("Улучшите «Тренер» → «Врач и тренер»").assertExists()
        scrollTo("Врач и тренер")
        assertTrue(compose.onAllNodesWithText("Пробный").fetchSemanticsNodes().isEmpty())   // priced zero
    }

    @Test
    fun paymentStaysPendingUntilPaidThenShowsNewStatus() {
        open("boris@example.com", "secret2", "Тариф не оплачен")
        // Boris had no referral code: his card shows one made for him, and as a promo code it gives its discount.
        val code = stub.rows("users").first { it.int("id") == 2 }.str("referral_code")
        scrollTo(code)
        scrollTo("Промокод")
        field("Промокод").performTextInput(code)
        // Index 0 takes the first of several pay buttons.
        compose.onAllNodesWithText("Оплатить")[0].performScrollTo().performClick()
        // The payment page opens in the browser once the payment id is kept.
        var browser: android.content.Intent? = null
        // nextStartedActivity removes the intent from Robolectric's queue, so the first intent
        // found is kept rather than replaced by a later null.
        compose.waitUntil(10_000) { browser = browser ?: shadowOf(compose.activity).nextStartedActivity; browser != null }
        val id = Api.getPendingPayment()!!
        assertEquals("https://pay.example/confirm/$id", browser!!.dataString)
        // There is a single payment row, the one made by this click, at the price after the code's
        // discount.
        assertEquals("2700.0", stub.rows("payments").single()["amount"].toString())
        returnFromBrowser()
        compose.waitForIdle()
        assertEquals(id, Api.getPendingPayment())        // the provider has not paid it yet
        SubscriptionRoutes.markPaid(stub, id)
        returnFromBrowser()
        waitForText("Тариф «Тренер» активен")
        // Once the payment is paid, the kept payment id is cleared.
        assertNull(Api.getPendingPayment())
    }

    @Test
    fun upgradeToTheMedicalTariffAcceptsItsOfferAndPaysTheUpsellsPrice() {
        open("anna@example.com", "secret1", "Тариф «Тренер» активен")
        compose.onNodeWithText("Внести 3000 ₽").performClick()
        waitForText("Медицинские услуги")
        // The pay button stays disabled until the offer's checkbox is ticked.
        compose.onNodeWithText("Принимаю и плачу").assertIsNotEnabled()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Принимаю и плачу").assertIsEnabled().performClick()
        // Tariff 2 is the medical tariff the upsell leads to. Its payment amount matches the 3000
        // shown on the upsell button.
        compose.waitUntil(10_000) { stub.rows("payments").any { it.int("tariff_id") == 2 } }
        assertEquals("3000.0", stub.rows("payments").single()["amount"].toString())
    }

    @Test
    fun giftBoughtAndCodeRedeemed() {
        open("boris@example.com", "secret2", "Тариф не оплачен")
        scrollTo("Подарить подписку")
        compose.onAllNodesWithText("Купить")[0].performScrollTo().performClick()
        // The gift purchase is recorded as a payment of kind gift for the user with id 2.
        compose.waitUntil(10_000) { stub.rows("payments").any { it.str("kind") == "gift" && it.int("user_id") == 2 } }
        // The code exists once the provider reports the gift paid (the test's own call).
        SubscriptionRoutes.markPaid(stub, stub.rows("payments").single().str("payment_id"))
        val code = stub.rows("gift_codes").single().str("code")
        // The code is typed in lower case, so redemption must accept it whatever its letter case.
        field("Код").performScrollTo().performTextInput(code.lowercase())
        compose.onNodeWithText("Активировать").performClick()
        waitForText("Подарок активирован: Тренер", substring = true)
        // Redeeming sets the code's status in the stub's table.
        assertEquals("redeemed", stub.rows("gift_codes").single().str("status"))
    }

    @Test
    fun invoiceRequested() {
        open("boris@example.com", "secret2", "Тариф не оплачен")
        field("Комментарий").performTextInput("Счёт на ООО")
        compose.onNodeWithText("Запросить счёт").performClick()
        waitForText("Заявка на счёт отправлена, ожидайте связи.")
        // The comment typed in the field is stored as the request's note.
        assertEquals("Счёт на ООО", stub.rows("invoice_requests").single().str("note"))
    }
}
