/*
 * Builds the client's home dashboard in Compose. DashboardScreen keeps its data in remembered
 * MutableState holders. It checks the intake status and open control tasks once, then polls
 * appointments, assignments, unread chat count and specialists every 20 seconds through
 * loadDashboard, but only while the user has access. Values derived from that data (today's
 * appointments, pending plans) are recomputed on each recomposition and passed with the holders
 * into DashboardScreenBody, which shows a skeleton until the first load ends and then hands
 * everything to DashboardRefreshContent. refreshDashboard and openAppointmentAction also go
 * through loadDashboard, so each reload path writes the same four holders, while the weight widget
 * fetches and saves its own data.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.solnevel.client.net.Api
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.Appointment
import online.solnevel.client.net.AssignmentRow
import online.solnevel.client.net.ClientRow
import online.solnevel.client.net.Measurement
import online.solnevel.client.net.User

/**
 * The state holders are passed down by reference, so child composables and the reload helpers
 * write into the same objects this function reads from.
 */
@Composable
fun DashboardScreen(
    user: User,
    unreadNotifications: Int,
    onOpenNotifications: () -> Unit,
    onOpenAppointments: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenPlans: () -> Unit,
    onOpenGymDates: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenFoodDiary: () -> Unit,
    onOpenSteps: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenIntake: () -> Unit = {},
    onOpenHealth: () -> Unit = {},
    onOpenWorkouts: () -> Unit = {},
    onOpenPhotos: () -> Unit = {},
    onOpenBooking: () -> Unit = {},
    compact: Boolean = false,
) {
    val appointments = remember { mutableStateOf(emptyList<Appointment>()) }
    val plans = remember { mutableStateOf(emptyList<AssignmentRow>()) }
    val unreadChat = remember { mutableStateOf(0) }
    val specialists = remember { mutableStateOf(emptyList<ClientRow>()) }
    // Starts as true so the intake notice stays hidden until the check below proves the form was
    // not sent.
    val intakeSubmitted = remember { mutableStateOf(true) }
    // Number of control tasks whose status is not "done"; stays 0 for users without access or when
    // the request fails.
    val openControl = remember { mutableStateOf(0) }
    // Cleared after the first reload, or at once for users without access; while it is true,
    // DashboardScreenBody shows only the skeleton.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Проверяем, заполнена ли первичная анкета, и считаем незакрытые контрольные задачи.
    LaunchedEffect(Unit) {
        // A non-null submitted_at counts as submitted; any failure falls back to true, so a
        // network error hides the intake notice rather than showing it.
        intakeSubmitted.value = runCatching { ApiCrm.intake().submitted_at != null }.getOrDefault(true)
        // Example: tasks with statuses "done", "new" and "in_progress" give 2, because only "done"
        // is excluded.
        if (user.has_access) openControl.value = runCatching {
            ApiCrm.controlTasks().count { it.status != "done" }
        }.getOrDefault(0)
    }

    // Local wrapper that binds the four holders, so the poll loop can call reload() without
    // passing them again.
    suspend fun reload() = loadDashboard(appointments, plans, unreadChat, specialists)

    // Пока экран открыт, каждые 20 секунд обновляем данные с сервера.
    LaunchedEffect(user.has_access) {
        // Keyed on has_access, so a change of access cancels the running loop and starts the
        // effect again; without access the skeleton is dropped and nothing is polled.
        if (!user.has_access) { loading.value = false; return@LaunchedEffect }
        // The loop ends only when the effect is cancelled, which happens when the screen leaves
        // composition or the key changes; delay is the suspension point where that cancellation
        // takes effect.
        while (true) {
            reload()
            // Set after the first reload even if it failed, because loadDashboard catches errors;
            // a failed first load therefore shows the body with empty lists.
            loading.value = false
            delay(20_000)
        }
    }

    // LocalDate.toString gives an ISO date string that is compared as a plain string with
    // scheduled_date; it is recomputed on each recomposition.
    val todayIso = LocalDate.now().toString()
    // Example: an appointment dated today with status "cancelled" is left out, while any other
    // status for today is kept.
    val todayAppts = appointments.value.filter { it.scheduled_date == todayIso && it.status != "cancelled" }
    // Assignments without completed_at count as pending; this value reaches the body as
    // activePlans.
    val pendingPlans = plans.value.count { it.completed_at == null }

    // Arguments are positional and must follow DashboardScreenBody's parameter order;
    // user.self_booking fills showBooking and pendingPlans fills activePlans.
    Scaffold { padding ->
        DashboardScreenBody(
            loading, padding, scope, refreshing, appointments, plans, unreadChat, specialists, user,
            onOpenNotifications, unreadNotifications, onOpenProfile, onOpenSubscription, onOpenIntake, onOpenChat,
            pendingPlans, onOpenPlans, todayAppts, onOpenAppointments, onOpenHealth, onOpenWorkouts, onOpenPhotos,
            user.self_booking, onOpenBooking, onOpenGymDates, onOpenFoodDiary, onOpenSteps, intakeSubmitted, openControl,
        )
    }
}

/** Appointments, assignments, unread count and specialists in one go; a failure keeps what was loaded. */
internal suspend fun loadDashboard(
    appts: MutableState<List<Appointment>>, plans: MutableState<List<AssignmentRow>>,
    unreadChat: MutableState<Int>, specialists: MutableState<List<ClientRow>>,
) {
    // The four calls run in order inside one block, so the first failure skips the rest. Example:
    // if unreadCount throws, appointments and assignments already hold new values, while the
    // unread count and specialists keep their old ones.
    runCatching {
        appts.value = Api.appointments()
        plans.value = Api.assignments()
        unreadChat.value = Api.unreadCount()
        specialists.value = Api.clients()
    }
}

/** Pull to refresh: the indicator stays on while the dashboard reloads. */
internal suspend fun refreshDashboard(
    refreshing: MutableState<Boolean>, appts: MutableState<List<Appointment>>, plans: MutableState<List<AssignmentRow>>,
    unreadChat: MutableState<Int>, specialists: MutableState<List<ClientRow>>,
) {
    // loadDashboard catches its own failures, so a failed request still reaches the line that
    // turns the indicator off.
    refreshing.value = true
    loadDashboard(appts, plans, unreadChat, specialists)
    refreshing.value = false
}

/** What a today's appointment card does after its status changed: reloads the dashboard. */
internal fun openAppointmentAction(
    scope: CoroutineScope, appts: MutableState<List<Appointment>>, plans: MutableState<List<AssignmentRow>>,
    unreadChat: MutableState<Int>, specialists: MutableState<List<ClientRow>>,
): () -> Unit = { scope.launch { loadDashboard(appts, plans, unreadChat, specialists) } }

/**
 * Placeholder that DashboardScreenBody shows while loading is true.
 */
@Composable
internal fun SkeletonDashboard(modifier: Modifier = Modifier) = SkeletonList(modifier)

/** Приветствие, команда специалистов, колокольчик с числом новых уведомлений и профиль. */
@Composable
internal fun HeaderSection(
    onOpenNotifications: () -> Unit, onOpenProfile: () -> Unit, user: User, unreadNotifs: Int,
    specialists: MutableState<List<ClientRow>>,
) {
    // weight(1f) on the greeting column pushes the bell and profile icons to the right edge.
    Row(Modifier.fillMaxWidth().padding(bottom = Spacing.md), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Uses the first word of full_name: "A B" gives "A", a name with no space is used
            // whole, and a blank name falls back to "клиент".
            Text("Здравствуйте, ${user.full_name.substringBefore(' ').ifBlank { "клиент" }}!", style = MaterialTheme.typography.titleLarge)
            if (specialists.value.isNotEmpty()) {
                Spacer(Modifier.height(Spacing.xs))
                SpecialistAvatarCluster(specialists.value)
            }
        }
        IconButton(onClick = onOpenNotifications) {
            // The badge appears only for positive counts, and the number is shown without any cap.
            BadgedBox(badge = { if (unreadNotifs > 0) Badge { Text("$unreadNotifs") } }) {
                Icon(Icons.Filled.Notifications, "Уведомления")
            }
        }
        IconButton(onClick = onOpenProfile) { Icon(Icons.Filled.Person, "Профиль") }
    }
}

/** Без оплаченного тарифа: разделы закрыты, ведём к оплате. */
@Composable
internal fun AccessNotice(onOpenSubscription: () -> Unit) {
    DashNotice("🔒", "Разделы откроются после оплаты тарифа", "Тариф и оплата", gold, onOpenSubscription)
}

/** Анкета перед приёмом ещё не отправлена. */
@Composable
internal fun IntakeNotice(onOpenIntake: () -> Unit) {
    DashNotice("📝", "Заполните анкету перед приёмом — специалист подготовится к встрече", "Заполнить анкету", coral, onOpenIntake)
}

@Composable
private fun DashNotice(emoji: String, text: String, action: String, accent: Color, onClick: () -> Unit) {
    // The card background is the accent colour at 12% alpha, while the action text uses the full
    // accent colour.
    ElevatedCard(Modifier.fillMaxWidth().padding(bottom = Spacing.md),
        colors = CardDefaults.elevatedCardColors(containerColor = accent.copy(alpha = 0.12f))) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(emoji, fontSize = 20.sp)
            Spacer(Modifier.width(10.dp))
            Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            TextButton(onClick = onClick) { Text(action, color = accent) }
        }
    }
}

/** Мои специалисты: каждый открывает чат. */
@Composable
internal fun SpecialistsSection(onOpenChat: () -> Unit, specialists: MutableState<List<ClientRow>>) {
    BlockTitle("Мои специалисты")
    // Any specialist_type other than "doctor" gets the trainer icon and label; every row calls the
    // same onOpenChat, with no specialist passed to it.
    specialists.value.forEach { s ->
        HubRow(if (s.specialist_type == "doctor") "🩺" else "🏋️", s.full_name,
            if (s.specialist_type == "doctor") "Врач · написать в чат" else "Тренер · написать в чат", onOpenChat)
        Spacer(Modifier.height(Spacing.sm))
    }
}

@Composable
private fun SpecialistAvatarCluster(
    specialists: List<ClientRow>,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
) {
    // Плотный стек: до 2 аватаров с наложением, в каждом — первая буква имени.
    val rows = specialists.take(2)
    // With the default 40dp size, step is 24dp, so the second avatar overlaps the first by 16dp.
    val step = size * 0.6f   // плотное смещение (наложение)
    // Width is step × (n − 1) + size: two avatars give 24 + 40 = 64dp and one gives 40dp;
    // coerceAtLeast(0) keeps an empty list at 40dp instead of a negative width.
    Box(modifier = modifier.width(step * (rows.size - 1).coerceAtLeast(0) + size).height(size)) {
        rows.forEachIndexed { i, row ->
            val color = if (i % 2 == 0) Green else Coral
            Box(
                modifier = Modifier
                    .offset(x = step * i)
                    .size(size)
                    .background(color, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Leading spaces are trimmed before the first character is taken; an empty or
                // blank name shows "?".
                val initial = row.full_name.trim().firstOrNull()?.uppercase() ?: "?"
                Text(text = initial, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Плитка сетки: эмодзи и необязательный бейдж сверху, заголовок и подпись снизу. */
@Composable
internal fun DashStatusCard(
    emoji: String,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    badge: String? = null,
    onClick: () -> Unit,
) {
    // The fixed 150dp height lets tiles in one row line up regardless of the text inside them.
    ElevatedCard(onClick = onClick, modifier = modifier.height(150.dp)) {
        // Заголовок и подпись прижаты к низу плитки.
        Column(modifier = Modifier.padding(Spacing.lg).fillMaxSize()) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(40.dp).background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Text(emoji, fontSize = 18.sp) }
                // The weighted spacer exists only when there is a badge and pushes it to the
                // right; without a badge the emoji circle stands alone.
                if (badge != null) {
                    Spacer(Modifier.weight(1f))
                    Surface(shape = Pill, color = Green.copy(alpha = 0.16f)) {
                        Text(badge, color = Green, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                             modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
                    }
                }
            }
            // Takes up the leftover height of the fixed-height card, so the title and subtitle sit
            // at the bottom.
            Spacer(Modifier.weight(1f))
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(Spacing.xs))
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** Виджет веса на главной: ввод веса за сегодня, тренд за 7 дней и график за 30 дней. */
@Composable
internal fun WeightWidget() {
    // The widget keeps its own list, separate from the dashboard holders and their 20-second poll;
    // it is fetched once on entry and again after each save.
    var measurements by remember { mutableStateOf(emptyList<Measurement>()) }
    var input by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val tick = rememberTick()
    // Remembered, so this stays the date of the first composition for as long as the widget is
    // composed, and saves use that date; fromIso is fixed the same way, while sevenAgoIso is
    // recomputed on each recomposition.
    val today = remember { LocalDate.now().toString() }

    // A failed fetch leaves the list empty, and no retry follows.
    LaunchedEffect(Unit) { runCatching { measurements = Api.measurements() } }

    // Keeps only entries that have a weight and sorts them by their date string; the filters below
    // compare those strings with LocalDate ISO strings in lexicographic order.
    val all = measurements.filter { it.weight != null }.sortedBy { it.date }
    // Берём последние 30 дней.
    val fromIso = remember { LocalDate.now().minusDays(30).toString() }
    val recent = all.filter { it.date >= fromIso }
    // Used only for the input placeholder; if several entries exist for today, the last one in
    // sorted order wins.
    val todayMeas = all.lastOrNull { it.date == today }
    val sevenAgoIso = LocalDate.now().minusDays(7).toString()
    // The subset of the 30-day window from seven days ago up to the newest entry.
    val sevenAgo = recent.filter { it.date >= sevenAgoIso }
    val trend: Double? = if (sevenAgo.size >= 2)
        (sevenAgo.last().weight!! - sevenAgo.first().weight!!) else null

    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(40.dp).background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Text("⚖️", fontSize = 18.sp) }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Как самочувствие сегодня?",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "Отметьте вес — врач увидит динамику",
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.outline,
                    )
                }
                if (trend != null) {
                    // A ±0.05 kg dead band applies: −0.8 is shown as Success, and 0.03 is shown in
                    // the outline colour as "Стабильно".
                    val color = when {
                        trend < -0.05 -> Success
                        trend > 0.05 -> Danger
                        else -> MaterialTheme.colorScheme.outline
                    }
                    val txt = when {
                        // abs is used because the arrow already shows the direction; %.1f follows
                        // the default locale, so the decimal separator may be a comma.
                        trend < -0.05 -> "▼ %.1f кг за 7 дней".format(abs(trend))
                        trend > 0.05 -> "▲ %.1f кг за 7 дней".format(trend)
                        else -> "Стабильно"
                    }
                    Text(txt, color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // Линейный график последних 30 дней
            if (recent.size >= 2) {
                // Drawn only when there are at least two points, which also keeps
                // WeightSparkline's min and max away from an empty list.
                Spacer(Modifier.height(14.dp))
                WeightSparkline(recent)
            }
            Spacer(Modifier.height(14.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { v ->
                        input = v.replace(',', '.').filter { it.isDigit() || it == '.' }
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(todayMeas?.weight?.toString() ?: "кг") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                    ),
                    singleLine = true,
                    shape = Pill,
                )
                // onClick parses the input again and returns without acting if it is not a number;
                // busy disables the button until the save coroutine ends.
                Button(
                    onClick = {
                        val w = input.toDoubleOrNull() ?: return@Button
                        tick()
                        busy = true
                        scope.launch {
                            // The list is re-fetched after saving so the trend and chart include
                            // the new point. The input is cleared only once that finishes; a failed
                            // save keeps it and says so.
                            try {
                                // Saved under the remembered date from the widget's first
                                // composition.
                                Api.addMeasurement(today, w)
                                measurements = Api.measurements()
                                input = ""
                            } catch (e: IOException) {
                                // Only IOException is handled here; the toast shows the exception
                                // message or the fallback text, and the input keeps what was
                                // typed.
                                uiToast(e.message ?: "Не удалось сохранить вес")
                            }
                            // Reached after both the success path and the IOException path, which
                            // re-enables the button.
                            busy = false
                        }
                    },
                    enabled = !busy && input.toDoubleOrNull() != null,
                    shape = Pill,
                    colors = ButtonDefaults.buttonColors(containerColor = Coral),
                ) { Text(if (busy) "…" else "⚖️") }
            }
        }
    }
}

@Composable
private fun WeightSparkline(items: List<Measurement>) {
    // The caller passes only entries that have a weight and at least two of them, so min and max
    // have values to work with.
    val values = items.mapNotNull { it.weight }
    val lo = values.min()
    val hi = values.max()
    // A spread of 0.01 or less is replaced by 1.0 to avoid dividing by near zero. Example: 80.0
    // and 80.0 give range 1.0, and the line runs along the bottom.
    val range = (hi - lo).let { if (it > 0.01) it else 1.0 }
    val green = Green
    Canvas(modifier = Modifier.fillMaxWidth().height(60.dp)) {
        val w = size.width; val h = size.height
        // Spaces the points evenly from x = 0 to x = width: a width of 300px with 4 values gives
        // steps of 100px. coerceAtLeast(1) avoids dividing by zero when there is a single value.
        val xStep = w / (values.size - 1).coerceAtLeast(1)
        val path = Path()
        values.forEachIndexed { i, v ->
            val x = i * xStep
            // The y-axis is flipped so lo sits at the bottom and hi at the top. Example: lo 79, hi
            // 81 and v 80 give y = h / 2.
            val y = h - ((v - lo) / range).toFloat() * h
            // The first point starts the path and each later point adds a straight segment to it.
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // Stroke width is given in pixels, not dp.
        drawPath(path, color = green, style = Stroke(width = 4f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** Карточка статистики: крупное число слева, иконка справа, подпись мелким
    серым внизу; выделенная карточка подсвечена зелёным. */
@Composable
private fun StatCard(
    label: String, value: String, icon: ImageVector, highlighted: Boolean,
    modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    // A highlighted card gets a 14% green container; other cards use the default elevated colours,
    // while the value text and icon stay green in both cases.
    val lightTint = Green.copy(alpha = 0.14f)
    val baseColors = if (highlighted)
        CardDefaults.elevatedCardColors(containerColor = lightTint)
    else
        CardDefaults.elevatedCardColors()
    ElevatedCard(onClick = onClick, modifier = modifier, colors = baseColors) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = value,
                    color = Green,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Spacer(Modifier.weight(1f))
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Green.copy(alpha = 0.55f),
                )
            }
            Text(
                text = label,
                color = MaterialTheme.colorScheme.outline,
                fontSize = 12.sp,
                lineHeight = 15.sp,
            )
        }
    }
}

@Composable
internal fun DashboardScreenBody(
    loading: MutableState<Boolean>,
    pad: PaddingValues,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    appts: MutableState<List<Appointment>>,
    plans: MutableState<List<AssignmentRow>>,
    unreadChat: MutableState<Int>,
    specialists: MutableState<List<ClientRow>>,
    user: User,
    onOpenNotifications: () -> Unit,
    unreadNotifs: Int,
    onOpenProfile: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenIntake: () -> Unit,
    onOpenChat: () -> Unit,
    activePlans: Int,
    onOpenPlans: () -> Unit,
    todayAppts: List<Appointment>,
    onOpenAppointments: () -> Unit,
    onOpenHealth: () -> Unit,
    onOpenWorkouts: () -> Unit,
    onOpenPhotos: () -> Unit,
    showBooking: Boolean,
    onOpenBooking: () -> Unit,
    onOpenGymDates: () -> Unit,
    onOpenFoodDiary: () -> Unit,
    onOpenSteps: () -> Unit,
    intakeSubmitted: MutableState<Boolean>,
    openControl: MutableState<Int>
) {

    // The skeleton shows until DashboardScreen clears loading; here the Scaffold padding is
    // applied directly, while the content receives it as pad.
    if (loading.value) {
        SkeletonDashboard(Modifier.padding(pad))
    } else {
        FadeInContent(false, Modifier.fillMaxSize()) {
        // Named arguments pass the same holders on by reference, so the content reads the values
        // the poll and refresh keep updating; the object is built again on each recomposition of
        // this branch before Content() renders it.
        DashboardRefreshContent(
            pad = pad,
            scope = scope,
            refreshing = refreshing,
            appts = appts,
            plans = plans,
            unreadChat = unreadChat,
            specialists = specialists,
            user = user,
            onOpenNotifications = onOpenNotifications,
            unreadNotifs = unreadNotifs,
            onOpenProfile = onOpenProfile,
            onOpenSubscription = onOpenSubscription,
            onOpenIntake = onOpenIntake,
            onOpenChat = onOpenChat,
            activePlans = activePlans,
            onOpenPlans = onOpenPlans,
            todayAppts = todayAppts,
            onOpenAppointments = onOpenAppointments,
            onOpenHealth = onOpenHealth,
            onOpenWorkouts = onOpenWorkouts,
            onOpenPhotos = onOpenPhotos,
            showBooking = showBooking,
            onOpenBooking = onOpenBooking,
            onOpenGymDates = onOpenGymDates,
            onOpenFoodDiary = onOpenFoodDiary,
            onOpenSteps = onOpenSteps,
            intakeSubmitted = intakeSubmitted,
            openControl = openControl,
        ).Content()
        }
    }
}
