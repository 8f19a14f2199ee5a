package online.solnevel.client.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import online.solnevel.client.App
import online.solnevel.client.net.Api

/**
 * Фоновый подсчёт шагов: датчик шагов → шаги за сегодня → сервер (Api.setSteps) и постоянное
 * уведомление в канале App.STEPS_CHANNEL_ID. Режим уведомления: "always" — обновляется с каждым
 * шагом, "periodic" — днём (9:00–21:00) примерно раз в 3 часа.
 */
class StepCounterService : Service(), SensorEventListener {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var prefs: SharedPreferences
    private var steps = 0
    /** The day that [steps] counts. */
    private var day = LocalDate.now()
    /** The fetch of the steps the server already holds for the day; a report waits for it. */
    private var held: Job? = null
    private var lastNotified = 0L
    private var lastReported = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Api.init(this)
        prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        steps = prefs.getInt("steps_${LocalDate.now()}", 0)
        startForeground(NOTIFICATION_ID, notification())
        // The day may already hold more steps on the server (typed on the screen, or counted before):
        // what this service counts adds to them.
        val known = steps
        held = scope.launch {
            runCatching { Api.getSteps(LocalDate.now().toString()).steps }
                .onSuccess { server -> add((server - known).coerceAtLeast(0)); notifyProgress() }
        }
        val sm = getSystemService(SensorManager::class.java)
        sm?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A count saved on the screen becomes the day's count (the server's fetch is no longer
        // wanted); it and a mode change redraw the notification at once.
        if (intent?.action == ACTION_STEPS) { held?.cancel(); set(intent.getIntExtra(EXTRA_STEPS, steps)) }
        if (intent?.action == ACTION_MODE || intent?.action == ACTION_STEPS) { lastNotified = 0; notifyProgress() }
        return START_STICKY
    }

    override fun onDestroy() {
        getSystemService(SensorManager::class.java)?.unregisterListener(this)
        // The last count still goes out before the scope closes.
        report().invokeOnCompletion { scope.cancel() }
        super.onDestroy()
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The step counter counts since boot: each value adds what it grew since the last one seen
        // today (the first one of the day, or the first after a reboot, only marks the start).
        val total = event.values[0].toInt()
        val today = currentDay()
        val last = prefs.getInt("last_$today", -1)
        if (last in 0..total) add(total - last)
        prefs.edit().putInt("last_$today", total).putInt("steps_$today", steps).apply()
        notifyProgress()
        // The day's count goes to the server at most once a minute.
        if (steps > 0 && System.currentTimeMillis() - lastReported >= 60_000) report()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /** Steps change on the sensor's thread and when the server's count comes: one at a time. */
    @Synchronized
    private fun add(n: Int) { steps += n }

    /** Today's date; past midnight the count starts from the new day's own steps, and the notification shows it. */
    @Synchronized
    private fun currentDay(): String {
        val now = LocalDate.now()
        if (now != day) { day = now; steps = prefs.getInt("steps_$now", 0); lastNotified = 0 }
        return now.toString()
    }

    @Synchronized
    private fun set(n: Int) {
        steps = n
        prefs.edit().putInt("steps_${LocalDate.now()}", n).apply()
    }

    private fun report(): Job {
        lastReported = System.currentTimeMillis()
        val today = currentDay()
        val goal = prefs.getInt("goal", 10_000)
        return scope.launch { held?.join(); runCatching { Api.setSteps(today, steps, goal) } }
    }

    private fun notifyProgress() {
        val now = System.currentTimeMillis()
        val periodic = prefs.getString("notif_mode", "periodic") != "always"
        if (periodic && lastNotified != 0L && (now - lastNotified < 3 * 3_600_000L || LocalTime.now().hour !in 9..20)) return
        lastNotified = now
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification())
    }

    private fun notification(): Notification {
        val goal = prefs.getInt("goal", 10_000)
        val open = PendingIntent.getActivity(this, 0,
            packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, App.STEPS_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_directions)
            .setContentTitle("Шаги сегодня: $steps")
            .setContentText(if (steps >= goal) "Цель $goal выполнена!" else "До цели ${goal - steps} шагов")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        const val PREFS = "ht_steps"
        const val NOTIFICATION_ID = 7001
        const val ACTION_MODE = "online.solnevel.client.steps.MODE"
        const val ACTION_STEPS = "online.solnevel.client.steps.STEPS"
        const val EXTRA_STEPS = "steps"

        /** Keeps the notification mode ("periodic" | "always") and tells a running service. */
        fun setNotifMode(context: Context, mode: String) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            prefs.edit().putString("notif_mode", mode).apply()
            if (prefs.getBoolean("service_enabled", false))
                context.startService(Intent(context, StepCounterService::class.java).setAction(ACTION_MODE))
        }

        /** Tells a running service the day's count saved on the screen: what it counts adds to it. */
        fun setSteps(context: Context, steps: Int) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (prefs.getBoolean("service_enabled", false))
                context.startService(Intent(context, StepCounterService::class.java).setAction(ACTION_STEPS).putExtra(EXTRA_STEPS, steps))
        }
    }
}
