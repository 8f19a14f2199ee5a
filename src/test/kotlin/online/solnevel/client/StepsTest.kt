package online.solnevel.client

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import online.solnevel.client.service.StepCounterService
import online.solnevel.client.stub.CabinetStub.Companion.int
import online.solnevel.client.stub.CabinetStub.Companion.str
import online.solnevel.client.ui.HTTheme
import online.solnevel.client.ui.StepsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.LocalDate
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class StepsTest : StubTest() {

    /** The step sensor is a device: Robolectric's sensor manager stands in for it. Gives the call that sends its total since boot. */
    private fun stepSensor(): (Float) -> Unit {
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(sensor)
        return { total -> sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(total)).build()) }
    }

    /**
     * Reads the title extra of the notification that the service posts under its id. The
     * assertions compare it with the whole title text.
     */
    private fun title() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(StepCounterService.NOTIFICATION_ID).extras.getString("android.title")

    @Test
    fun screenShowsTodaysStepsGoalAndPlanProgress() {
        signIn()
        compose.setContent { HTTheme { StepsScreen {} } }
        // Waits for the seeded server data: 6500 steps today against a goal of 9000.
        waitForText("6500 из 9000 шагов")
        waitForText("Шаги каждый день: 0 из 4 дней")
        compose.onNodeWithText("6500 / 9000").assertExists()
    }

    @Test
    fun serviceCountsSensorStepsNotifiesReportsAndFollowsTheNotificationMode() {
        val count = stepSensor()
        // Granted before the toggle, so the click itself is expected to start the service, as
        // checked just below.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        signIn()
        compose.setContent { HTTheme { StepsScreen {} } }
        waitForText("6500 из 9000 шагов")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // Robolectric records started services without running them, so the test builds the
        // service from this recorded intent and drives its lifecycle itself.
        val start = shadowOf(app).nextStartedService
        assertEquals(StepCounterService::class.java.name, start.component?.className)
        // startCommand takes flags 0 and a start id. The later deliveries use start ids 2 and 3.
        val service = Robolectric.buildService(StepCounterService::class.java, start).create().startCommand(0, 1)
        assertTrue(title()!!.startsWith("Шаги сегодня: "))   // the ongoing notification is up at once
        compose.waitUntil(10_000) { title() == "Шаги сегодня: 6500" }   // the day's steps the server held
        // A count typed on the screen while counting runs becomes the count the counter adds to.
        field("Шаги за сегодня").performTextInput("8800")
        compose.onNodeWithText("Сохранить").performClick()
        var typed: Intent? = null
        // Saving while counting sends the running service another start intent. It is only
        // recorded, so the test polls for it and then hands it over.
        compose.waitUntil(10_000) { typed = shadowOf(app).nextStartedService; typed != null }
        service.withIntent(typed).startCommand(0, 2)
        assertEquals("Шаги сегодня: 8800", title())
        // The first total, 1000, is the baseline. 1250 adds 250, so the count becomes 8800 + 250 =
        // 9050.
        count(1000f); count(1250f)
        // "periodic" (the default) keeps the notification drawn for hours; "always" redraws it at once.
        assertNotEquals("Шаги сегодня: 9050", title())
        compose.onNodeWithText("Всегда отображать").performScrollTo().performClick()
        // Switching the mode also reaches the service as a start intent. Delivering it makes the
        // pending 9050 appear.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
        compose.waitUntil(10_000) { title() == "Шаги сегодня: 9050" }
        // The last count goes out when the service stops.
        service.destroy()
        val today = LocalDate.now().toString()
        compose.waitUntil(10_000) { stub.rows("steps").any { it.str("date") == today && it.int("steps") == 9050 } }
    }

    @Test
    fun serviceRunningPastMidnightStartsTheNewDayFromItsOwnSteps() {
        val count = stepSensor()
        signIn()
        // With no row for today, the service starts from zero, so the day's count is only what the
        // sensor adds.
        stub.rows("steps").clear()
        // Redraws on every count, so the title can be checked right after the sensor values
        // arrive.
        StepCounterService.setNotifMode(app, "always")
        val zone = TimeZone.getDefault()
        // Etc zone names carry the opposite sign. Switching later to UTC+14 moves local time 26
        // hours ahead, so LocalDate.now() then gives a later date whatever the real time.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))   // UTC-12
        try {
            val service = Robolectric.buildService(StepCounterService::class.java).create()
            val first = LocalDate.now().toString()
            // 1000 is the baseline and 1400 adds 400, which is the first day's count.
            count(1000f); count(1400f)
            compose.waitUntil(10_000) { stub.rows("steps").any { it.str("date") == first && it.int("steps") == 400 } }
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"))   // UTC+14: midnight has passed
            val next = LocalDate.now().toString()
            count(1450f); count(1550f)   // the new day's first value marks its start
            // Only 1550 - 1450 = 100 is counted for the new day. The 50 steps between 1400 and
            // 1450 go to neither day, since the first day's row stays at 400.
            assertEquals("Шаги сегодня: 100", title())
            service.destroy()
            compose.waitUntil(10_000) { stub.rows("steps").any { it.str("date") == next && it.int("steps") == 100 } }
            // The new day's report leaves the earlier date's row as it was.
            assertTrue(stub.rows("steps").any { it.str("date") == first && it.int("steps") == 400 })
        } finally { TimeZone.setDefault(zone) }
    }
}
