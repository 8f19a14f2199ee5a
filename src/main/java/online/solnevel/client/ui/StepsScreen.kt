package online.solnevel.client.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.time.LocalDate
import kotlinx.coroutines.launch
import online.solnevel.client.net.Api
import online.solnevel.client.net.StepPlanProgressResponse
import online.solnevel.client.service.StepCounterService

/** Шаги: сегодня и цель, ручной ввод, выполнение плана по шагам и фоновый подсчёт. */
@Composable
fun StepsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val today = remember { LocalDate.now().toString() }
    val prefs = remember { context.getSharedPreferences(StepCounterService.PREFS, Context.MODE_PRIVATE) }
    val hasStepSensor = remember {
        context.getSystemService(SensorManager::class.java)?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
    }
    var steps by remember { mutableStateOf(0) }
    val goal = remember { mutableStateOf(prefs.getInt("goal", 10_000)) }
    var input by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var progress by remember { mutableStateOf(StepPlanProgressResponse()) }
    val serviceEnabled = remember { mutableStateOf(prefs.getBoolean("service_enabled", false)) }
    val notifMode = remember { mutableStateOf(prefs.getString("notif_mode", "periodic") ?: "periodic") }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) setServiceEnabled(context, null, prefs, goal, serviceEnabled, true)
    }

    LaunchedEffect(Unit) {
        runCatching { Api.getSteps(today) }.onSuccess {
            steps = it.steps; goal.value = it.goal
            prefs.edit().putInt("goal", it.goal).apply()
        }
        runCatching { progress = Api.stepPlanProgress(7) }
    }

    Scaffold(topBar = { ScreenTopBar("Шаги", onBack) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(Spacing.lg)) {
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Сегодня", color = MaterialTheme.colorScheme.outline, fontSize = 13.sp)
                    Text("$steps из ${goal.value} шагов", style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(
                        progress = { if (goal.value > 0) (steps.toFloat() / goal.value).coerceIn(0f, 1f) else 0f },
                        modifier = Modifier.fillMaxWidth(), color = green,
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        NumberField("Шаги за сегодня", input, { input = it.filter(Char::isDigit) }, Modifier.weight(1f))
                        Button(onClick = {
                            val n = input.toIntOrNull() ?: return@Button
                            error = ""
                            scope.launch {
                                runCatching { Api.setSteps(today, n, goal.value) }
                                    .onSuccess { steps = n; input = ""; StepCounterService.setSteps(context, n) }
                                    .onFailure { error = it.message ?: "Не удалось сохранить" }
                            }
                        }, enabled = input.toIntOrNull() != null, shape = pill) { Text("Сохранить") }
                    }
                    if (error.isNotBlank()) ErrorText(error)
                }
            }
            if (progress.daily.isNotEmpty() || progress.quota.isNotEmpty()) BlockTitle("План по шагам")
            progress.quota.forEach { q ->
                Text("${q.label}: ${q.days_hit} из ${q.quota_days} дней" + if (q.is_complete) " ✓" else "",
                    fontWeight = FontWeight.SemiBold)
                MutedText("${formatDate(q.period_start)} – ${formatDate(q.period_end)}")
                Spacer(Modifier.height(8.dp))
            }
            progress.daily.forEach { d ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    Text(formatDate(d.date), Modifier.weight(1f), fontSize = 13.sp)
                    val hit = d.target != null && d.actual >= d.target
                    Text("${d.actual}" + (d.target?.let { " / $it" } ?: "") + if (hit) " ✓" else "",
                        fontSize = 13.sp, color = if (hit) green else MaterialTheme.colorScheme.onSurface)
                }
            }
            Spacer(Modifier.height(16.dp))
            ElevatedCard(Modifier.fillMaxWidth()) {
                with(StepsScreenElevatedCardContent(context, permLauncher, prefs, hasStepSensor, serviceEnabled, goal, notifMode)) { Content() }
            }
        }
    }
}

/**
 * Turns background counting on or off. Switching on first asks for the activity-recognition
 * permission through the launcher (when given and not yet granted); the choice is kept in prefs.
 */
internal fun setServiceEnabled(
    context: Context,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>?,
    prefs: SharedPreferences,
    goal: MutableState<Int>,
    serviceEnabled: MutableState<Boolean>,
    enabled: Boolean,
) {
    val intent = Intent(context, StepCounterService::class.java)
    if (enabled) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted && permLauncher != null) { permLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION); return }
        if (!granted) return
        prefs.edit().putBoolean("service_enabled", true).putInt("goal", goal.value).apply()
        ContextCompat.startForegroundService(context, intent)
    } else {
        prefs.edit().putBoolean("service_enabled", false).apply()
        context.stopService(intent)
    }
    serviceEnabled.value = enabled
}
