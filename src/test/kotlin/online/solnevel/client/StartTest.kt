/*
 * End-to-end Robolectric tests from launch: login and its errors, registration, password reset,
 * fingerprint login, onboarding and logout. They also cover navigation through every section,
 * notifications, deep links, locked sections without paid access, and the notification worker.
 * Tests either start signed out and use logIn on the login screen, or call signIn first so that
 * launch lands past the login screen. Results are checked both on screen and in the stub's tables.
 * onboarded rewrites a user row so that user skips onboarding.
 */
package online.solnevel.client

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import online.solnevel.client.net.Api
import online.solnevel.client.stub.CabinetStub.Companion.bool
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.stub.CabinetStub.Companion.with
import online.solnevel.client.stub.DeviceKeyStore
import online.solnevel.client.stub.FingerprintSensor
import online.solnevel.client.work.NotifWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The program as it starts: App, MainActivity, AppRoot and the main scaffold's routes. */
@RunWith(RobolectricTestRunner::class)
class StartTest : StubTest() {
    /**
     * Callers wait for the result themselves, since success and failure show different texts.
     */
    private fun logIn(email: String, password: String) {
        field("Почта").performTextInput(email)
        field("Пароль").performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }

    /**
     * Replaces the row with a copy whose onboarded is true.
     */
    private fun onboarded(id: Int) = stub.update("users", id) { it.with("onboarded" to true) }

    @Test
    fun startShowsLoginAndPasswordLoginEntersDashboard() {
        launch()
        waitForText("Вход в кабинет")
        logIn("anna@example.com", "secret1")
        waitForText("Здравствуйте, Анна!")
    }

    @Test
    fun emptyFieldsAndWrongPasswordShowTheirMessages() {
        launch()
        waitForText("Вход в кабинет")
        // Pressed with both fields empty, which produces the first message.
        compose.onNodeWithText("Войти").performClick()
        waitForText("Введите почту и пароль")
        logIn("anna@example.com", "wrong")
        waitForText("Неверная почта или пароль")
    }

    @Test
    fun registrationWaitsForEmailConfirmation() {
        launch()
        waitForText("Вход в кабинет")
        compose.onNodeWithText("Регистрация").performClick()
        field("Имя и фамилия").performTextInput("Вера Новикова")
        field("Почта").performTextInput("vera@example.com")
        field("Телефон").performTextInput("+79990000003")
        field("Пароль").performTextInput("secret3")
        compose.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
        waitForText("Подтвердите почту и войдите", substring = true)
        val user = stub.rows("users").single { it.str("email") == "vera@example.com" }
        // Registration created a row with the typed name and the client role.
        assertEquals(listOf("Вера Новикова", "client"), listOf(user.str("full_name"), user.str("role")))
    }

    @Test
    fun forgotPasswordSendsResetLink() {
        launch()
        waitForText("Вход в кабинет")
        compose.onNodeWithText("Забыли пароль?").performClick()
        field("Почта").performTextInput("anna@example.com")
        compose.onNodeWithText("Отправить ссылку").performClick()
        waitForText("на неё придёт ссылка", substring = true)
        // single: exactly one reset request was stored, for the typed address.
        assertEquals("anna@example.com", stub.rows("password_resets").single().str("email"))
    }

    @Test
    @Config(shadows = [FingerprintSensor::class])
    fun fingerprintOfferedAfterLoginLogsInOnNextStart() {
        // The keystore and the fingerprint sensor are the device's: their stand-ins answer as one
        // with a strong enrolled fingerprint does.
        DeviceKeyStore.install()
        FingerprintSensor.enrol(app.getSystemService(BiometricManager::class.java)!!)
        launch().run {
            waitForText("Вход в кабинет")
            logIn("anna@example.com", "secret1")
            waitForText("Использовать отпечаток?")
            compose.onNodeWithText("Подключить").performClick()
            // pending becomes non-null once the app asks for a fingerprint, and touch then answers
            // it.
            compose.waitUntil(10_000) { FingerprintSensor.pending != null }
            FingerprintSensor.touch()
            waitForText("Здравствуйте, Анна!")
            // close ends this activity, so the next launch is a fresh start.
            close()
        }
        // A later start with no session: the fingerprint alone logs in.
        Api.clearSession()
        launch()
        // waitForIdle inside the condition lets the new launch settle before the prompt is looked
        // for.
        compose.waitUntil(10_000) { compose.waitForIdle(); FingerprintSensor.pending != null }
        FingerprintSensor.touch()
        waitForText("Здравствуйте, Анна!")
    }

    @Test
    fun onboardingShownAndSubmitted() {
        signIn("boris@example.com", "secret2")
        launch()
        waitForText("Давайте познакомимся")
        compose.onNodeWithText("Набрать форму").performClick()
        // Typed with a comma; the stored value is 80.5.
        field("Желаемый вес, кг").performTextInput("80,5")
        compose.onNodeWithText("Пн").performClick()
        compose.onNodeWithText("Чт").performClick()
        compose.onNodeWithText("Сохранить и продолжить").performClick()
        compose.waitUntil(10_000) { stub.rows("users").single { it.int("id") == 2 }.bool("onboarded") }
        val boris = stub.rows("users").single { it.int("id") == 2 }
        // The picked goal is stored as muscle, and Пн and Чт become weekdays 1 and 4, counting
        // Monday as 1.
        assertEquals(listOf("muscle", "80.5", "[1,4]"),
            listOf(boris.str("primary_goal"), boris.str("target_weight"), (boris["gym_weekdays"] as JsonArray).toString()))
    }

    @Test
    fun logoutFromProfileReturnsToLogin() {
        signIn()
        launch()
        waitForText("Здравствуйте, Анна!")
        compose.onNodeWithContentDescription("Профиль").performClick()
        waitForText("Анна Смирнова")
        compose.onNodeWithText("Выйти из аккаунта").performClick()
        waitForText("Вход в кабинет")
        // Api.me() reports the session as no longer authenticated.
        assertFalse(runBlocking { Api.me().authenticated })
    }

    @Test
    fun everySectionOpensThroughTheScaffold() {
        signIn()
        launch()
        waitForText("Здравствуйте, Анна!")
        // True when no node carries the exact text.
        fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
        // From the dashboard or a tab to a section whose title shows and back with its arrow.
        fun visit(action: String, title: String, from: String = "Здравствуйте, Анна!", backTo: Boolean = true) {
            // Scrolls only when the entry is not composed yet, using the first scrollable
            // container.
            if (gone(action)) compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(action))
            // The click goes through the semantics action, so the node need not be in view for a
            // touch.
            compose.onAllNodesWithText(action)[0].performSemanticsAction(SemanticsActions.OnClick)
            // The move counts as done once the source text is gone and the destination text
            // appears.
            compose.waitUntil(10_000) { gone(from) && !gone(title) }
            // With backTo false the app stays on the new section, and the next visit starts from
            // there.
            if (backTo) { compose.onNodeWithContentDescription("Назад").performClick(); waitForText(from) }
        }
        visit("Тренировки", "Журнал")
        visit("Фото прогресса", "Фото прогресса")
        visit("Запись к тренеру", "Запись к специалисту")
        visit("Смены в спортзале", "Даты в зале")
        visit("Дневник питания", "Овсянка на молоке")
        visit("Шаги", "Шаги за сегодня")
        // Health stays open, so the cycle and intake sections are reached from it.
        visit("Здоровье", "Пересдать ферритин", backTo = false)
        visit("Цикл", "Менструальный календарь", from = "Пересдать ферритин")
        visit("Приём", "Анкета перед приёмом", from = "Пересдать ферритин", backTo = false)
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Назначения").performClick()
        waitForText("Силовая: ноги и спина")
        compose.onNodeWithText("Силовая: ноги и спина").performClick()
        // The plan's start button leads into the workout session.
        visit("▶ Начать тренировку", "Присед", from = "Мои назначения")
        compose.onNodeWithText("Записи").performClick()
        waitForText("Мои записи")
        compose.onNodeWithText("Чат").performClick()
        waitForText("Марафон: зима")
        compose.onNodeWithText("Марафон: зима").performClick()
        waitForText("Всем привет! Старт в понедельник.")
        compose.onNodeWithContentDescription("Назад").performClick()
        waitForText("Марафон: зима")
        compose.onNodeWithText("Главная").performClick()
        waitForText("Здравствуйте, Анна!")
        compose.onNodeWithContentDescription("Профиль").performClick()
        // Both profile entries are visited from the profile, recognised by its logout button.
        visit("Подписка и история оплат", "Тариф и оплата", from = "Выйти из аккаунта")
        visit("Контакты и сообщения", "Документы и согласия", from = "Выйти из аккаунта")
    }

    @Test
    fun notificationsListedAndMarkedRead() {
        signIn()
        launch()
        waitForText("Здравствуйте, Анна!")
        compose.onNodeWithContentDescription("Уведомления").performClick()
        waitForText("Запись подтверждена")
        compose.onNodeWithText("Новое сообщение").assertExists()
        // Opening the list marks every notification read in the stub.
        compose.waitUntil(10_000) { stub.rows("notifications").all { it.bool("is_read") } }
    }

    @Test
    fun deepLinkOpensItsSection() {
        signIn()
        // The launch extra names a thread route with an id and a name, which opens that thread
        // directly.
        launch("thread:10:Ирина Волкова")
        waitForText("Здравствуйте! Как прошла тренировка?")
    }

    @Test
    fun clientWithoutAccessGetsLockedSectionAndRequestsInvoice() {
        // Marked onboarded so that launch goes past onboarding for this account, which lacks paid
        // access.
        onboarded(2)
        signIn("boris@example.com", "secret2")
        // Without access a thread link opens only the chat list, and that is locked too.
        launch("thread:10:Ирина Волкова")
        waitForText("Раздел откроется после оплаты тарифа")
        compose.onNodeWithText("Запросить счёт").performScrollTo().performClick()
        // The invoice request is stored under this account's user id, 2.
        compose.waitUntil(10_000) { stub.rows("invoice_requests").any { it.int("user_id") == 2 } }
        // A locked section's back arrow goes back, its button opens the subscription.
        compose.onNodeWithText("Главная").performClick()
        compose.onNodeWithText("Дневник питания").performScrollTo().performClick()
        waitForText("Открыть тариф и оплату")
        // Back leaves the locked section; it is opened again to try its subscription button.
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Дневник питания").performScrollTo().performClick()
        compose.onNodeWithText("Открыть тариф и оплату").performScrollTo().performClick()
        waitForText("Тариф и оплата")
    }

    @Test
    fun notifWorkerPostsNotificationThatOpensItsSection() {
        signIn()
        // doWork runs the worker directly, without WorkManager scheduling it.
        runBlocking { TestListenableWorkerBuilder<NotifWorker>(app).build().doWork() }
        // Only the unread one is posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("Новое сообщение"), posted.map { it.extras.getString("android.title") })
        // savedIntent is the Intent inside the notification's PendingIntent; launching with it
        // must land where the group title shows.
        launch(shadowOf(posted.single().contentIntent).savedIntent)
        waitForText("Марафон: зима")
    }
}
