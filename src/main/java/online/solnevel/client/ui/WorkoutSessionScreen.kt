/*
 * Runs a workout assignment as an interactive session. It fetches the assignments once, parses the
 * matching one's exercise JSON into WorkoutExercise values, and lets the user take exercises in
 * any order. WorkoutSessionScreen holds all state: currentIndex chooses between the picker, the
 * working view and the between-sets rest view, and completed records finished exercise indices.
 * finishSet drives progress by advancing the set at once, starting a per-set rest countdown, or
 * crossing the exercise out and starting a separate transition countdown shown as a banner. When
 * every exercise is crossed out, the assignment is reported complete.
 */
package online.solnevel.client.ui

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import online.solnevel.client.net.Api

/** One exercise of a workout assignment, as the session screen runs it. */
data class WorkoutExercise(
    val name: String,
    val sets: Int,
    val reps: String,
    val weight: String,
    val note: String,
    val restSeconds: Int,
    val videoUrl: String,
)

/**
 * Reads the "exercises" array. A missing key, a non-array value or a parse failure yields an empty
 * list, and non-object elements are dropped one by one instead of failing the whole list. Every
 * field goes through str, so numeric fields are parsed from their text content.
 */
fun parseWorkoutExercises(data: JsonObject): List<WorkoutExercise> {
    val arr = runCatching { data["exercises"]?.jsonArray }.getOrNull() ?: return emptyList()
    return arr.mapNotNull { el ->
        val o = runCatching { el.jsonObject }.getOrNull() ?: return@mapNotNull null
        // Sets below 1 and unparseable sets both become 1, so "0" gives 1, "abc" gives 1 and "4"
        // gives 4. Negative rest becomes 0, which disables the rest timers, and unparseable rest
        // defaults to 60: "-5" gives 0 and "" gives 60.
        WorkoutExercise(
            name = o.str("name"),
            sets = o.str("sets").toIntOrNull()?.coerceAtLeast(1) ?: 1,
            reps = o.str("reps"),
            weight = o.str("weight"),
            note = o.str("note"),
            restSeconds = o.str("rest_seconds").toIntOrNull()?.coerceAtLeast(0) ?: 60,
            videoUrl = o.str("video_url"),
        )
    }
}

/**
 * Gives "" when the key is absent or when jsonPrimitive throws because the value is an object or
 * array; runCatching catches that throw.
 */
private fun JsonObject.str(key: String): String =
    runCatching { this[key]?.jsonPrimitive?.content }.getOrNull().orEmpty()

/**
 * Formats minutes and zero-padded seconds, e.g. 125 gives "2:05". Minutes never roll into hours,
 * so 3700 gives "61:40".
 */
private fun formatSeconds(total: Int): String = "%d:%02d".format(total / 60, total % 60)

/**
 * Does nothing when the service is not a Vibrator; otherwise gives one 400 ms pulse at default
 * amplitude.
 */
private fun Context.vibrate() {
    val v = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
    v.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
}

/**
 * Экран тренировки: пользователь сам выбирает упражнения и идёт по подходам.
 * Между подходами — отсчёт отдыха из JSON; после всех подходов упражнение
 * вычёркивается; когда все зачёркнуты, назначение отмечается выполненным.
 */
@Composable
fun WorkoutSessionScreen(assignmentId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tick = rememberTick()

    var loading by remember { mutableStateOf(true) }
    var exercises by remember { mutableStateOf<List<WorkoutExercise>>(emptyList()) }

    // Null shows the picker; a non-null value is an index into exercises for the exercise being
    // worked.
    var currentIndex by remember { mutableStateOf<Int?>(null) }
    // One-based set number within the current exercise, reset to 1 on every pick.
    var currentSet by remember { mutableStateOf(1) }
    // Indices of finished exercises. finishSet adds each index only once, so the size can be
    // compared with exercises.size to detect the end of the plan.
    val completed = remember { mutableStateListOf<Int>() }

    // Together with a non-null currentIndex, this flag switches the content to the rest view
    // instead of the working view.
    var setResting by remember { mutableStateOf(false) }
    var setSecondsLeft by remember { mutableStateOf(0) }
    // Kept so that a new countdown, the skip button or disposal can cancel the running one.
    var setRestJob by remember { mutableStateOf<Job?>(null) }

    // Countdown after an exercise's last set. It does not depend on currentIndex, so it keeps
    // running in the banner while the user picks or works the next exercise.
    var transitionSecondsLeft by remember { mutableStateOf(0) }
    var transitionJob by remember { mutableStateOf<Job?>(null) }

    var loadError by remember { mutableStateOf<String?>(null) }

    // Loads once. An unknown assignmentId leaves an empty list, which shows the "no exercises"
    // message; a failed request leaves it empty too, with its error shown instead.
    LaunchedEffect(Unit) {
        val all = runCatching { Api.assignments() }.onFailure { loadError = it.message ?: "Ошибка загрузки" }.getOrDefault(emptyList())
        // Only the assignment whose id matches is parsed, and a null data object ends as an empty
        // list through orEmpty.
        exercises = all.firstOrNull { it.id == assignmentId }?.data?.let(::parseWorkoutExercises).orEmpty()
        loading = false
    }

    // Cancelling both jobs stops their loops from changing state or vibrating after the screen
    // leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            setRestJob?.cancel()
            transitionJob?.cancel()
        }
    }

    // For sets=3 and restSeconds=60: finishing set 1 starts a 60 s rest that ends with
    // currentSet=2, and set 2 works the same way. Finishing set 3 crosses the exercise out,
    // returns to the picker and starts the 60 s banner. With restSeconds=0 the set advances at
    // once and no banner appears.
    fun finishSet() {
        tick()
        // Returns early when no exercise is open, so a stray call changes nothing but tick.
        val idx = currentIndex ?: return
        val ex = exercises.getOrNull(idx) ?: return
        if (currentSet >= ex.sets) {
            // последний подход: упражнение готово, переходим к выбору дальше
            if (idx !in completed) completed.add(idx)
            currentIndex = null
            if (ex.restSeconds > 0) {
                // Cancels any earlier banner, so finishing another exercise restarts the countdown
                // from this exercise's rest instead of running two loops on one counter.
                transitionJob?.cancel()
                transitionSecondsLeft = ex.restSeconds
                transitionJob = scope.launch {
                    // Decrements once per delay of about a second. Cancellation ends the loop at
                    // delay, so the vibration happens only when the countdown really reaches zero.
                    while (transitionSecondsLeft > 0) { delay(1000); transitionSecondsLeft -= 1 }
                    context.vibrate()
                }
            }
            // Reported once the last exercise is crossed out; a failed call says so (the plan can
            // still be marked done in the list).
            if (completed.size == exercises.size) {
                scope.launch {
                    runCatching { Api.completeAssignment(assignmentId) }
                        .onFailure { uiToast("Не удалось отметить план выполненным") }
                }
            }
        } else if (ex.restSeconds > 0) {
            // Replaces any earlier set-rest loop, because two loops would each decrement
            // setSecondsLeft and each add to currentSet.
            setRestJob?.cancel()
            setResting = true
            setSecondsLeft = ex.restSeconds
            setRestJob = scope.launch {
                while (setSecondsLeft > 0) { delay(1000); setSecondsLeft -= 1 }
                context.vibrate()
                setResting = false
                // currentSet rises only after the rest ends, which is why the rest view shows
                // currentSet + 1 as the next set.
                currentSet += 1
            }
        } else {
            // With no configured rest, the next set follows at once and the working view stays on
            // screen.
            currentSet += 1
        }
    }

    Scaffold(
        topBar = {
            Column {
                ScreenTopBar("Тренировка", onBack)
                // Таймер отдыха между упражнениями — баннер в topBar, виден при любом содержимом экрана.
                if (transitionSecondsLeft > 0) {
                    Surface(Modifier.fillMaxWidth(), color = green.copy(alpha = 0.15f)) {
                        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                progress = { (1f - transitionSecondsLeft.toFloat() / 60f).coerceIn(0f, 1f) }, // общий цикл не знаем, берём 60 как «кольцо»
                                modifier = Modifier.size(28.dp), color = green, strokeWidth = 3.dp,
                            )
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text("Отдых: ${formatSeconds(transitionSecondsLeft)}", fontWeight = FontWeight.Bold)
                                Text("можно тренироваться дальше", color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        },
    ) { pad ->
        when {
            // Loading is checked first, so the empty-plan text is not shown before the request
            // finishes.
            loading -> Box(Modifier.fillMaxSize().padding(pad), Alignment.Center) {
                CircularProgressIndicator()
            }
            // A failed request shows its error message here instead of the empty-plan text.
            exercises.isEmpty() -> Box(Modifier.fillMaxSize().padding(pad), Alignment.Center) {
                Text(loadError ?: "В этом плане нет упражнений", color = MaterialTheme.colorScheme.outline)
            }
            else -> {
                val ci = currentIndex
                // While resting, the rest view replaces the working view for the same exercise.
                if (ci != null && setResting) {
                    val ex = exercises[ci]
                    Box(Modifier.padding(pad)) {
                        // onSkip does what the end of the countdown loop does: cancel the job,
                        // clear the flag, vibrate and advance the set.
                        RestBetweenSetsView(
                            secondsLeft = setSecondsLeft,
                            totalSeconds = ex.restSeconds,
                            nextSet = currentSet + 1,
                            exercise = ex,
                            onSkip = {
                                setRestJob?.cancel()
                                setResting = false
                                context.vibrate()
                                currentSet += 1
                            },
                        )
                    }
                } else if (ci != null) {
                    Box(Modifier.padding(pad)) {
                        val ex = exercises[ci]
                        // onExit only clears currentIndex. The exercise stays uncrossed and can be
                        // picked again, and that pick restarts it at set 1.
                        ExerciseWorkingView(
                            exercise = ex,
                            setNumber = currentSet,
                            onFinish = { finishSet() },
                            onExit = { currentIndex = null },
                        )
                    }
                } else {
                    Box(Modifier.padding(pad)) {
                        // completed is passed as the selected indices, which the list uses to
                        // block finished exercises.
                        ExercisePickerList(
                            exercises = exercises,
                            selected = completed,
                            onPick = { idx -> currentIndex = idx; currentSet = 1 },
                        )
                    }
                }
            }
        }
    }
}

/** Список упражнений; выполненные недоступны для выбора. */
@Composable
private fun ExercisePickerList(
    exercises: List<WorkoutExercise>,
    selected: List<Int>,
    onPick: (Int) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
    ) {
        // Items are keyed by position, so the indices passed to onPick match positions in the
        // screen's exercises list and in completed.
        items(exercises.size) { index ->
            val ex = exercises[index]
            val done = index in selected
            val enabled = !done
            // Cards of finished exercises ignore taps because clickable is disabled for them.
            ElevatedCard(
                Modifier.fillMaxWidth().padding(bottom = 10.dp).clickable(enabled = enabled) { onPick(index) },
            ) {
                Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            ex.name,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // For 3 sets, reps "10" and weight "40 kg" this reads "3 × 10 × 40 kg"; a
                        // blank weight drops the last part.
                        Text(
                            "${ex.sets} × ${ex.reps}" + if (ex.weight.isNotBlank()) " × ${ex.weight}" else "",
                            color = MaterialTheme.colorScheme.outline,
                            fontSize = 13.sp,
                        )
                    }
                    Text("Начать ›", color = green, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Текущее упражнение: его параметры и кнопка подхода. */
@Composable
private fun ExerciseWorkingView(
    exercise: WorkoutExercise,
    setNumber: Int,
    onFinish: () -> Unit,
    onExit: () -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    Column(Modifier.fillMaxSize().padding(20.dp)) {
        TextButton(onClick = onExit) { Text("‹ К списку упражнений") }
        Spacer(Modifier.height(12.dp))
        Text(exercise.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(20.dp))
        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(24.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "Подход $setNumber из ${exercise.sets}",
                    color = MaterialTheme.colorScheme.outline,
                    fontSize = 16.sp,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = exercise.reps.ifBlank { "—" },
                    color = green,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text("повторений", color = MaterialTheme.colorScheme.outline, fontSize = 13.sp)
                if (exercise.weight.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(exercise.weight, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        if (exercise.note.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            Text(exercise.note, color = MaterialTheme.colorScheme.outline, fontSize = 14.sp)
        }
        if (exercise.videoUrl.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            // Any exception from openUri, such as a link no app can open, is swallowed, so the tap
            // then does nothing.
            TextButton(onClick = { runCatching { uriHandler.openUri(exercise.videoUrl) } }) {
                Text("▶ Видеотехника")
            }
        }
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onFinish,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = green),
        ) {
            // Uses the same test as finishSet (set number >= sets), so the label names the branch
            // the tap will take.
            Text(
                if (setNumber >= exercise.sets) "Готово! Упражнение завершено" else "Готово, отдых",
                fontSize = 16.sp,
            )
        }
    }
}

/** Большой таймер отдыха перед следующим подходом. */
@Composable
private fun RestBetweenSetsView(
    secondsLeft: Int,
    totalSeconds: Int,
    nextSet: Int,
    exercise: WorkoutExercise,
    onSkip: () -> Unit,
) {
    // Elapsed fraction of the rest, e.g. 45 of 60 seconds left gives 0.25. A total of 0 shows a
    // full ring instead of dividing by zero.
    val progress = if (totalSeconds > 0) (1f - secondsLeft.toFloat() / totalSeconds).coerceIn(0f, 1f) else 1f
    Column(
        Modifier.fillMaxSize().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        Text("Отдых", color = MaterialTheme.colorScheme.outline, fontSize = 18.sp)
        Spacer(Modifier.height(16.dp))
        Box(Modifier.size(180.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxSize(),
                color = green, strokeWidth = 10.dp,
            )
            Text(formatSeconds(secondsLeft), fontSize = 36.sp, fontWeight = FontWeight.ExtraBold)
        }
        Spacer(Modifier.height(24.dp))
        // nextSet arrives already incremented by the caller; blank reps or weight are left out of
        // the line.
        Text(
            "Дальше: подход $nextSet из ${exercise.sets}" +
                (if (exercise.reps.isNotBlank()) " · ${exercise.reps} повт." else "") +
                (if (exercise.weight.isNotBlank()) " · ${exercise.weight}" else ""),
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.weight(1f))
        OutlinedButton(onClick = onSkip) { Text("Пропустить отдых") }
        Spacer(Modifier.height(20.dp))
    }
}
