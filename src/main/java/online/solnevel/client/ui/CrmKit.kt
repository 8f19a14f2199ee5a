/*
 * Shared Compose pieces and helpers for the client screens: fixed texts and lookup maps, number
 * and date formatting, a canvas line chart, date and number fields, top bars, loading and empty
 * states, and a paywall screen for locked sections. LockedSection looks up its texts in
 * LOCKED_SECTIONS by route and asks Api once for an existing invoice request. It then shows either
 * that request or a note field whose button launches submitInvoiceRequest with the shared state
 * holders. DateField keeps dates as ISO yyyy-MM-dd text, shows them through formatDate, and
 * converts them to and from UTC epoch millis for the picker. uiToast does nothing until uiContext
 * is set, and PhotoSourceSheet turns a gallery pick or a camera preview into bytes for its caller.
 */
package online.solnevel.client.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MediumTopAppBar
import androidx.compose.material3.TopAppBar
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.floor
import kotlinx.coroutines.launch
import online.solnevel.client.net.Api
import online.solnevel.client.net.InvoiceRequestRow
import java.io.ByteArrayOutputStream
import kotlin.math.abs

/**
 * Top-level const strings are compile-time constants, so each use site gets the same text.
 */
const val LAB_DISCLAIMER = "Отображённые данные не являются медицинской интерпретацией. Оценка результатов — исключительно врачом. Референс — по бланку лаборатории."

const val NOT_A_PRESCRIPTION = "Это не рецепт: запись врача о лечении, назначенном на очном приёме. Рецепт выдаёт клиника; через сервис рецепты не оформляются и не передаются."

// Подписи к основанию назначения.
val BASIS_RU = mapOf(
    "visit" to "назначено на очном приёме",
    "external" to "назначено ранее в другой клинике",
    "patient" to "принимается со слов пациента",
)

/** Разделы, закрытые до оплаты тарифа: заголовок и описание содержимого. */
internal val LOCKED_SECTIONS = mapOf(
    "plans" to LockInfo("Назначения от специалистов", "Планы тренировок и питания, задания на неделю, отметки о выполнении."),
    "appointments" to LockInfo("Записи", "Консультации и тренировки со специалистами, запись на свободное время."),
    "chat" to LockInfo("Чат со специалистами", "Прямая связь с врачом и тренером, файлы и фото, разбор вопросов."),
    "food-diary" to LockInfo("Дневник питания", "КБЖУ по дням, сканер штрих-кодов, список покупок, норма калорий."),
    "steps" to LockInfo("Шаги", "Дневная активность, цель по шагам и график за неделю."),
    "gym-dates" to LockInfo("Даты в зале", "Отметки тренировочных дней — тренер строит план под ваш ритм."),
    "health" to LockInfo("Здоровье", "Анализы, назначения врача, контрольные точки, цикл."),
    "workouts" to LockInfo("Тренировки", "Журнал занятий, рабочие веса, разминка, растяжка и техника."),
    "photos" to LockInfo("Фото прогресса", "Снимки до/после с весом на момент съёмки и сравнение на одном экране."),
    "booking" to LockInfo("Запись к специалисту", "Выбор врача или тренера, свободное время и отправка запроса."),
)

/**
 * The size is counted in dp, so the default draws a 10.dp circle filled with the colour.
 */
@Composable
internal fun Dot(color: Color, size: Int = 10) {
    Box(Modifier.size(size.dp).background(color, CircleShape))
}

/**
 * Null becomes a dash. Whole numbers below 1e7 in magnitude print without a fraction, so 5.0 gives
 * "5" and -3.0 gives "-3". All other values go through the two-decimal branch.
 */
internal fun fmtNum(v: Double?): String = when {
    v == null -> "—"
    // "%.2f" uses the default locale, which may put a comma where a dot would be, so both
    // separators are trimmed. For example, 2.50 gives "2.50", then "2.5", and 1.004 gives "1.00",
    // then "1.", then "1". A whole number of 1e7 or more gives "10000000.00", which trims to
    // "10000000".
    v == floor(v) && abs(v) < 1e7 -> v.toLong().toString()
    else -> "%.2f".format(v).trimEnd('0').trimEnd(',', '.')
}
/**
 * A missing end turns the range open-ended: (null, 10.0) gives "до 10", (3.5, null) gives "от
 * 3.5", and (3.5, 10.0) gives "3.5–10".
 */
internal fun fmtRef(low: Double?, high: Double?): String = when {
    low == null && high == null -> "референс не указан"
    low == null -> "до ${fmtNum(high)}"
    high == null -> "от ${fmtNum(low)}"
    else -> "${fmtNum(low)}–${fmtNum(high)}"
}

@Composable
internal fun BlockTitle(text: String, modifier: Modifier = Modifier) {
    // The padding is added after the caller's modifier, so anything the caller sets wraps outside
    // this top and bottom spacing.
    Text(text, modifier = modifier.padding(top = Spacing.lg, bottom = Spacing.sm), fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium)
}

@Composable
internal fun MutedText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
}

// Линейный график значений; pointColors задаёт цвет отдельных точек, иначе — color.
@Composable
internal fun LineChart(values: List<Double>, modifier: Modifier = Modifier, color: Color = green,
    pointColors: List<Color>? = null) {
    // An empty list draws nothing; it would also make min() and max() below throw.
    if (values.isEmpty()) return
    Canvas(modifier.fillMaxWidth().height(140.dp)) {
        // The smallest and largest values set the vertical scale; the padding below widens it.
        var mn = values.min(); var mx = values.max()
        // A flat series would make yOf divide by zero, so the range is widened by 1 each way: all
        // values of 5.0 give a 4..6 scale, and the points sit in the middle.
        if (mx - mn < 1e-9) { mn -= 1.0; mx += 1.0 }
        // 12% headroom on both sides keeps the end points and their 9 px circles inside the
        // canvas: a 10..20 range becomes 8.8..21.2.
        val pad = (mx - mn) * 0.12; mn -= pad; mx += pad
        // Points spread evenly across the full width. A single point has no step and is drawn at
        // the horizontal centre instead.
        val stepX = if (values.size > 1) size.width / (values.size - 1) else 0f
        // Canvas y grows downward, so the scaled value is subtracted from the height: mn lands at
        // the bottom edge and mx at the top.
        fun yOf(d: Double) = (size.height - ((d - mn) / (mx - mn) * size.height)).toFloat()
        // A connecting line needs at least two points; a single value gets only its circle.
        if (values.size > 1) {
            val path = Path(); values.forEachIndexed { i, d ->
                val x = i * stepX; if (i == 0) path.moveTo(x, yOf(d)) else path.lineTo(x, yOf(d)) }
            // The stroke width and the circle radius below are raw pixels, not dp.
            drawPath(path, color, style = Stroke(width = 5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        // Circles are drawn after the path so they sit on top of it. A null pointColors, or one
        // shorter than values, falls back to color for the missing indices.
        values.forEachIndexed { i, d ->
            val c = pointColors?.getOrNull(i) ?: color
            drawCircle(c, radius = 9f, center = Offset(if (values.size > 1) i * stepX else size.width / 2, yOf(d)))
        }
    }
}

@Composable
internal fun LockedSection(route: String, onBack: (() -> Unit)?, onOpenSubscription: () -> Unit) {
    // A route missing from the map still gets a generic title and description instead of failing.
    val info = LOCKED_SECTIONS[route] ?: LockInfo("Раздел", "Доступен после оплаты тарифа.")
    // These four holders live only in this composition and are passed by reference to
    // LockedSectionNote and submitInvoiceRequest, which read and write them.
    val req = remember { mutableStateOf<InvoiceRequestRow?>(null) }
    val note = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Runs once when the screen enters composition. A thrown error leaves req null, just like a
    // null result, so the screen falls back to the request form and shows no error.
    LaunchedEffect(Unit) { req.value = runCatching { Api.invoiceRequest() }.getOrNull() }
    Scaffold(topBar = { ScreenTopBar(info.title, onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(Spacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(120.dp).background(gold.copy(alpha = 0.18f), CircleShape),
                contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.Lock, null, Modifier.size(52.dp), tint = gold)
            }
            Spacer(Modifier.height(Spacing.xl))
            Text("Раздел откроется после оплаты тарифа", fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
            Spacer(Modifier.height(Spacing.md))
            Text("Что внутри: ${info.what}", color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
            Spacer(Modifier.height(Spacing.xl))
            // An existing request replaces the form, so the button to request a bill is not
            // offered again.
            if (req.value != null) {
                Surface(shape = RoundedCornerShape(14.dp), color = green.copy(alpha = 0.12f)) {
                    LockedSectionNote(req)
                }
            } else {
                OutlinedTextField(note.value, { note.value = it }, modifier = Modifier.fillMaxWidth(), label = { NoteFieldLabel() }, shape = fieldShape)
                Spacer(Modifier.height(Spacing.md))
                // enabled is fixed at true, but PrimaryButton disables itself while loading, so
                // busy stops repeated taps during a submit.
                PrimaryButton("Запросить счёт", enabled = true, loading = busy.value) {
                    // busy is set and the old error cleared before the coroutine starts, so the
                    // spinner appears at once. This handler does not reset busy; the launched call
                    // receives the holder.
                    busy.value = true; error.value = ""
                    // The scope from rememberCoroutineScope is cancelled when LockedSection leaves
                    // composition, which also cancels a submit still in flight.
                    scope.launch { submitInvoiceRequest(note, req, error, busy) }
                }
                if (error.value.isNotBlank()) {
                    Spacer(Modifier.height(Spacing.sm))
                    Text(error.value, color = danger, style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(Spacing.md))
            // The link to the subscription screen is shown whether or not a request already
            // exists.
            TextButton(onClick = onOpenSubscription) { OpenSubscriptionLabel() }
        }
    }
}

// Поле даты с календарём (текст YYYY-MM-DD). allowFuture=false — только прошлое/сегодня.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DateField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier,
    allowFuture: Boolean = true) {
    var open by remember { mutableStateOf(false) }
    // The field is read-only with a no-op onValueChange, so only the picker changes the value. It
    // displays dd.MM.yyyy while value stays ISO.
    OutlinedTextField(value = formatDate(value), onValueChange = {}, readOnly = true, modifier = modifier, label = { Text(label) }, trailingIcon = {
        IconButton(onClick = { open = true }) { DatePickerIcon() }
    }, shape = fieldShape)
    if (open) {
        // Empty or malformed text gives null, and the picker opens with nothing selected. Midnight
        // UTC matches the UTC-midnight millis the Material3 DatePicker works with.
        val init = runCatching { LocalDate.parse(value).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()
        // Today's local date is taken at UTC midnight, the same form the picker passes in. So
        // today's own millis equal todayMs and stay selectable, while every later day is greater.
        val todayMs = LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        val state = rememberDatePickerState(initialSelectedDateMillis = init, selectableDates = object : SelectableDates {
            // With allowFuture true the check short-circuits and every date is selectable.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean = allowFuture || utcTimeMillis <= todayMs
        })
        // Confirm turns the selected millis back into an ISO date via UTC, which round-trips with
        // the conversion above. With nothing selected, the dialog just closes without calling
        // onChange.
        DatePickerDialog(onDismissRequest = { open = false }, confirmButton = {
            TextButton(onClick = { state.selectedDateMillis?.let { onChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) }; open = false }) { DatePickerConfirmLabel() }
        }, dismissButton = { TextButton(onClick = { open = false }) { DatePickerDismissLabel() } }) { DatePicker(state) }
    }
}

// Поле числа с клавиатурой десятичных.
@Composable
internal fun NumberField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Commas become dots, then only digits and dots are kept: "1,5" gives "1.5", and "-2" gives
    // "2" because signs and letters are stripped.
    OutlinedTextField(value = value, onValueChange = { onChange(it.replace(',', '.').filter { c -> c.isDigit() || c == '.' }) },
        modifier = modifier, label = { Text(label, fontSize = 12.sp) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true, shape = fieldShape)
}

@Composable
internal fun HubRow(emoji: String, title: String, subtitle: String, onClick: () -> Unit, badge: String? = null) {
    // The whole card is the click target; the badge below is drawn only when badge is non-null.
    ElevatedCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
                contentAlignment = Alignment.Center) { Text(emoji, fontSize = 18.sp) }
            // weight(1f) gives the text column all the remaining width, which pushes the badge to
            // the end of the row.
            Spacer(Modifier.width(12.dp)); Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(subtitle, color = MaterialTheme.colorScheme.outline, fontSize = 12.sp, lineHeight = 15.sp)
            }
            if (badge != null) Surface(shape = pill, color = coral.copy(alpha = 0.18f)) {
                HubRowBadge(badge)
            }
        }
    }
}

// ── Общие элементы экранов ───────────────────────────────────────────────────

/** Верхняя панель экрана: заголовок, стрелка назад (если есть куда) и действия. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScreenTopBar(title: String, onBack: (() -> Unit)?, actions: @Composable RowScope.() -> Unit = {}) {
    // Long titles are cut to one line with an ellipsis. The back arrow appears only when onBack is
    // non-null.
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = { if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") } },
        actions = actions,
    )
}

/** Верхняя панель вкладки без кнопки назад. */
@Composable
internal fun MTopBar(title: String) = ScreenTopBar(title, null)

/** Крупная верхняя панель вкладки. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HtMediumTopBar(title: String) {
    // No scroll behavior is passed, so the bar keeps its medium height instead of collapsing on
    // scroll.
    MediumTopAppBar(title = { Text(title) })
}

/** Заглушка списка, пока идёт загрузка. */
@Composable
internal fun SkeletonList(modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
        // Always five placeholder rows, whatever the length of the list that is loading.
        repeat(5) {
            Box(Modifier.fillMaxWidth().height(72.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(18.dp)))
        }
    }
}

/** Пустое состояние: эмодзи, заголовок, пояснение и, если задано, кнопка действия с подсказкой. */
@Composable
internal fun EmptyState(
    emoji: String, title: String, text: String,
    actionLabel: String? = null, onAction: (() -> Unit)? = null, actionHint: String? = null,
    accent: Color = green,
) {
    Column(Modifier.padding(Spacing.xl), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(emoji, fontSize = 44.sp)
        Spacer(Modifier.height(Spacing.md))
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(Spacing.sm))
        Text(text, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        // The button needs both a label and a handler. The hint is shown on its own whenever it is
        // set.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(Spacing.lg))
            Button(onClick = onAction, shape = pill, colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text(actionLabel) }
        }
        if (actionHint != null) {
            Spacer(Modifier.height(Spacing.sm))
            MutedText(actionHint)
        }
    }
}

@Composable
internal fun ErrorText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier.padding(vertical = Spacing.xs), color = danger, style = MaterialTheme.typography.bodySmall)
}

/** Главная кнопка экрана; пока loading — крутилка вместо текста. */
@Composable
internal fun PrimaryButton(text: String, enabled: Boolean, loading: Boolean = false, onClick: () -> Unit) {
    // The button is disabled while loading to block repeated clicks. Its fixed 52.dp height keeps
    // the size steady when the spinner replaces the text.
    Button(onClick = onClick, enabled = enabled && !loading, shape = pill, modifier = Modifier.fillMaxWidth().height(52.dp)) {
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
        else Text(text)
    }
}

/** Плавное появление содержимого после загрузки; animate = false — сразу. */
@Composable
internal fun FadeInContent(animate: Boolean = true, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The state starts at !animate. With animate false it is already visible and nothing fades;
    // with animate true it starts hidden and targets visible, so the fade runs once. It is
    // remembered without keys, so changing animate later has no effect.
    val shown = remember { MutableTransitionState(!animate).apply { targetState = true } }
    AnimatedVisibility(shown, modifier, enter = fadeIn()) { content() }
}

/** Дата "yyyy-MM-dd" (или начало ISO-времени) как "15.12.2026"; нераспознанное — как есть. */
internal fun formatDate(iso: String): String =
    runCatching { LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) }.getOrDefault(iso)

/** Короткий отклик вибрацией после удачного действия. */
@Composable
internal fun rememberTick(): () -> Unit {
    val haptic = LocalHapticFeedback.current
    // Keyed on the haptic instance, the same lambda is returned across recompositions until the
    // provider changes.
    return remember(haptic) { { haptic.performHapticFeedback(HapticFeedbackType.LongPress) } }
}

/** Открывает адрес во внешнем браузере; путь без хоста — на сервере кабинета. */
internal fun openExternal(context: Context, url: String) {
    // A leading slash marks a path on the server: "/docs/a.pdf" becomes Api.BASE + "/docs/a.pdf".
    // Other strings are parsed unchanged.
    val full = if (url.startsWith("/")) Api.BASE + url else url
    // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the browser. runCatching drops the
    // error when no app can open the address, so nothing is shown to the user.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(full)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

@Composable
private fun DatePickerIcon() = Icon(Icons.Filled.CalendarMonth, "Выбрать дату")

@Composable
private fun DatePickerConfirmLabel() = Text("Выбрать")

@Composable
private fun DatePickerDismissLabel() = Text("Отмена")

@Composable
private fun NoteFieldLabel() = Text("Комментарий к заявке")

@Composable
private fun OpenSubscriptionLabel() = Text("Открыть тариф и оплату")

/** The application context for uiToast, kept by HTTheme when the interface starts. */
internal var uiContext: Context? = null

/** Короткое всплывающее сообщение; можно звать из корутины. */
internal fun uiToast(text: String) {
    // Until uiContext is set the message is silently dropped.
    val ctx = uiContext ?: return
    // Posting to the main executor puts the Toast on the UI thread, which is why it can be called
    // from a background coroutine.
    ContextCompat.getMainExecutor(ctx).execute { Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show() }
}

/** Источник фото: камера или галерея; отдаёт байты выбранного снимка. */
@Composable
internal fun PhotoSourceSheet(onDismiss: () -> Unit, onPicked: (PickedPhoto) -> Unit) {
    val context = LocalContext.current
    // GetContent hands back a null uri when the user cancels. That case and any read failure both
    // end in onDismiss instead of onPicked.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { runCatching { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }.getOrNull() }
        // The whole file is read into memory and passed on as is, without re-encoding; the name is
        // always "photo.jpg".
        if (bytes != null) onPicked(PickedPhoto(bytes, "photo.jpg")) else onDismiss()
    }
    // TakePicturePreview returns a small preview bitmap rather than a full-size file, and null
    // when the capture is cancelled.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp == null) { onDismiss(); return@rememberLauncherForActivityResult }
        val out = ByteArrayOutputStream()
        // The preview is re-encoded as JPEG at quality 90 into memory before being handed over.
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
        onPicked(PickedPhoto(out.toByteArray(), "photo.jpg"))
    }
    // The buttons only start the launchers and do not close the dialog themselves; it goes away
    // through onPicked or onDismiss, which the launcher results call. The camera contract takes no
    // input, hence launch(null).
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Добавить фото") },
        confirmButton = { TextButton(onClick = { camera.launch(null) }) { Text("Камера") } },
        dismissButton = { TextButton(onClick = { gallery.launch("image/*") }) { Text("Галерея") } },
    )
}
