package online.solnevel.client

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import org.robolectric.shadows.ShadowDialog
import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.test.espresso.IdlingRegistry
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import online.solnevel.client.net.Api
import online.solnevel.client.net.User
import online.solnevel.client.stub.CabinetStub
import org.junit.After
import org.junit.Before

/** Starts the stand-in cabinet server with its seed data and points the app's Api at it, on a
 *  phone-sized screen. */
@Config(qualifiers = "w411dp-h891dp")
abstract class StubTest {
    lateinit var stub: CabinetStub
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** A text field by its label or placeholder. */
    fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** Compose's test activity comes from a library manifest that aapt does not merge: register it
     *  before the compose rule (order 1 in the tests) launches it. */
    @get:Rule(order = 0)
    val testActivity = object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))

            // Robolectric clears the main looper between tests, and with it a run that Compose's
            // AndroidUiDispatcher had posted: the dispatcher would wait for it for good, and state
            // written outside a composition would never be applied. Its callback finishes that run.
            val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
            (ui.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui) as Runnable).run()
        }
    }

    /** Compose's effects run here, on the main thread, as the app's dispatcher runs them on a
     *  device: a result that comes back on a network thread is applied between frames, never while
     *  a dialog composes (the test default runs it on that thread and can lose the update). */
    private val effects = StandardTestDispatcher()

    private val pump = object : androidx.test.espresso.IdlingResource {
        override fun getName() = "effects"
        override fun isIdleNow() = true.also { effects.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: androidx.test.espresso.IdlingResource.ResourceCallback?) {}
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>(effects)

    fun waitForText(text: String, substring: Boolean = false) = try {
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        throw AssertionError("no \"$text\" in:\n" + compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(maxDepth = 100), e)
    }

    /** Waits for a toast with this text (it is posted to the main looper). */
    fun waitForToast(text: String) =
        compose.waitUntil(10_000) { compose.waitForIdle(); org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == text }

    @Before
    fun startStub() {
        // Whenever the test waits for the app to be idle, effects that are due run first.
        IdlingRegistry.getInstance().register(pump)
        stub = CabinetStub()
        Api.BASE = stub.start()
        // Each test starts like a new process: Api's client, cookie jar and preferences are made
        // again on this test's application (Robolectric keeps singletons between tests).
        Api::class.java.getDeclaredField("http").apply { isAccessible = true }.set(Api, null)
        Api.init(app)
        Api.clearSession()
        Api.clearPendingPayment()
        online.solnevel.client.auth.BioStore.clear(app)
        // A device with no fingerprint enrolled (FingerprintSensor.enrol gives it one).
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(
            app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        ).setCanAuthenticate(false)
    }

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    /** Starts MainActivity as the launcher or a notification does; it is closed after the test. */
    fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { launched += it }

    /** MainActivity with the "open" extra that a notification puts. */
    fun launch(open: String?) = launch(Intent(app, MainActivity::class.java).putExtra("open", open))

    @After
    fun stopStub() {
        IdlingRegistry.getInstance().unregister(pump)
        launched.forEach { it.close() }
        stub.shutdown()
    }

    /** A material3 dialog that holds a text field never settles under Robolectric (its window
     *  re-measures forever): a test that opens one turns mainClock.autoAdvance off, then steps
     *  frames, the main looper and the screen's effects by hand until the condition holds. */
    fun stepUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met" }
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
            effects.scheduler.runCurrent()
            Thread.sleep(10)
        }
    }

    /** Runs an action of the open dialog's node with this text, found in its window's Compose view
     *  (the test rule's finders wait for an idle that never comes). */
    fun <T : Function<Boolean>> dialogAction(text: String, key: SemanticsPropertyKey<AccessibilityAction<T>>, run: (T) -> Boolean) {
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.children?.flatMap { views(it) }?.toList() ?: emptyList())
        fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
        var node: SemanticsNode? = null
        stepUntil {
            val root = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::views)?.filterIsInstance<ViewRootForTest>()?.firstOrNull()
            node = root?.semanticsOwner?.rootSemanticsNode?.let(::nodes)?.firstOrNull { n ->
                key in n.config && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
            }
            node != null
        }
        run(node!!.config[key].action!!)
    }

    /** The gallery is a device: it answers the app's pick with a file of these bytes. */
    fun pickFromGallery(bytes: ByteArray, from: android.app.Activity = compose.activity) {
        val picked = java.io.File.createTempFile("picked", ".jpg").apply { writeBytes(bytes) }
        val activity = shadowOf(from)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(android.net.Uri.fromFile(picked)))
    }

    /** Logs in through the app's Api, as the login screen does, and returns the signed-in user. */
    fun signIn(email: String = "anna@example.com", password: String = "secret1"): User =
        runBlocking { Api.login(email, password).user!! }
}
