/*
 * Shows the client's appointments as a list of cards and reloads it on its own every 20 seconds,
 * as well as on pull-to-refresh and when a card reports a change. The loaded list lives in screen
 * state, and every load path goes through one reload function that keeps the old list if loading
 * fails. A skeleton is shown until the first load attempt ends. After that, an empty list gets a
 * centred prompt to book a time, and a non-empty one gets a card per appointment with its date,
 * status badge, specialist, service and comment.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.solnevel.client.net.Api
import online.solnevel.client.net.AppFeatures
import online.solnevel.client.net.Appointment

/**
 * Labels for service_type codes; AppointmentCard falls back to the raw code when a code is missing
 * here.
 */
private val SERVICE_RU = mapOf(
    "consultation" to "Консультация",
    "training" to "Тренировка",
    "checkup" to "Осмотр",
    "group" to "Групповая",
)
/**
 * Badge labels for status codes; an unknown status is shown as its raw code.
 */
internal val STATUS_RU = mapOf(
    "pending" to "Ожидает",
    "confirmed" to "Подтверждена",
    "cancelled" to "Отменена",
    "completed" to "Завершена",
)

/** Записи клиента; список перезагружается каждые 20 секунд. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppointmentsScreen(onBookTime: () -> Unit) {
    var appts by remember { mutableStateOf<List<Appointment>>(emptyList()) }
    // Becomes false after the first reload whether it succeeded or not, so a failed first load
    // ends in the empty state, not an endless skeleton.
    val loading = remember { mutableStateOf(true) }
    // Only the manual pull sets this; the timed and card-triggered reloads run without the
    // indicator.
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Ошибки загрузки игнорируются: остаётся прежний список.
    suspend fun reload() { runCatching { appts = Api.appointments() } }
    // Keyed on Unit, so it starts once when the screen enters composition, and its loop is
    // cancelled when the screen leaves.
    LaunchedEffect(Unit) {
        reload()
        loading.value = false
        // The delay starts after each reload finishes, so the real gap is 20 seconds plus the load
        // time.
        while (true) { delay(20_000); reload() }
    }
    Scaffold(topBar = { TopAppBar(title = { Text("Мои записи") }) }) { pad ->
        when {
            loading.value -> SkeletonList(Modifier.padding(pad))
            else -> FadeInContent(modifier = Modifier.fillMaxSize()) {
                // The indicator is cleared right after reload returns, because reload swallows its
                // own errors.
                PullToRefreshBox(isRefreshing = refreshing.value, onRefresh = {
                    scope.launch { refreshing.value = true; reload(); refreshing.value = false }
                }, modifier = Modifier.fillMaxSize().padding(pad)) {
                    if (appts.isEmpty()) {
                        // The empty message sits in a LazyColumn item filling the parent, so the
                        // pull gesture still has scrollable content and the message stays centred
                        // in the whole viewport.
                        LazyColumn(Modifier.fillMaxSize()) {
                            item {
                                Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                                    EmptyState("📅", "Записей пока нет",
                                        "Выберите удобное время — и тренер или врач подтвердят встречу в рабочее время",
                                        actionLabel = "Выбрать время", onAction = onBookTime,
                                        actionHint = "Отвечаем с 8:00 до 23:00, без выходных",
                                        accent = coral)
                                }
                            }
                        }
                    } else {
                        // key привязывает карточку к записи, а не к позиции в списке.
                        LazyColumn(contentPadding = PaddingValues(Spacing.lg)) {
                            items(appts, key = { it.id }) { a ->
                                AppointmentCard(a, onChanged = { scope.launch { reload() } })
                                Spacer(Modifier.height(Spacing.md))
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun AppointmentCard(a: Appointment, onChanged: () -> Unit = {}) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.CalendarMonth, null, tint = green)
                Spacer(Modifier.width(8.dp))
                // With time "10:30" this reads as the formatted date plus " · 10:30"; a null or
                // blank time leaves the date alone.
                Text(
                    formatDate(a.scheduled_date) +
                        (a.scheduled_time?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.weight(1f))
                // Only three statuses get their own colour; any other, including "completed",
                // which has a label, uses the outline colour.
                val sc = when (a.status) {
                    "confirmed" -> green; "pending" -> MaterialTheme.colorScheme.tertiary; "cancelled" -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.outline
                }
                // The pill uses the same colour at 14% opacity behind text in full colour; 50 is a
                // percentage of the height, which rounds the ends fully.
                Surface(shape = RoundedCornerShape(50), color = sc.copy(alpha = 0.14f)) {
                    Text(STATUS_RU[a.status] ?: a.status,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                        color = sc, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(a.specialist_name, fontWeight = FontWeight.SemiBold)
            // The online suffix needs both an "online" format and the video feature flag turned
            // on.
            Text(
                (SERVICE_RU[a.service_type] ?: a.service_type) +
                    (if (a.format == "online" && AppFeatures.video) " · онлайн" else ""),
                color = MaterialTheme.colorScheme.outline, fontSize = 12.sp,
            )
            // A null or blank comment adds neither the text nor its spacer.
            a.comment?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, fontSize = 13.sp)
            }
            // onChanged is passed on so the extra controls can trigger the screen's reload.
            AppointmentExtras(a, onChanged)
        }
    }
}
