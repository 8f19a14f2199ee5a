/*
 * Draws the home dashboard's quick-action block as one column: two rows of status cards, a health
 * hub row, shortcut cards, a weight widget, the month report card, a gym-shift card and a today
 * heading. Each click is passed straight to a callback from the caller. Most counts arrive as
 * plain Int values, but unread chat and open control points come as MutableState holders read by
 * delegation, so writes to those holders recompose this block and refresh the chat card and the
 * health badge. The function keeps no state of its own, and the caller owns every value shown.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import online.solnevel.client.net.Appointment
import online.solnevel.client.net.User

/**
 * Quick actions of the home dashboard: status cards, hub entries and the today heading, one item of
 * the dashboard list. The booking card stays hidden unless showBooking is true.
 */
@Composable
internal fun QuickActions(
    onOpenPlans: () -> Unit,
    activePlans: Int,
    onOpenHealth: () -> Unit,
    user: User,
    onOpenChat: () -> Unit,
    openControlState: MutableState<Int>,
    onOpenWorkouts: () -> Unit,
    onOpenPhotos: () -> Unit,
    onOpenAppointments: () -> Unit,
    unreadChatState: MutableState<Int>,
    onOpenNotifications: () -> Unit,
    unreadNotifs: Int,
    todayAppts: List<Appointment>,
    onOpenBooking: () -> Unit,
    showBooking: Boolean,
    onOpenGymDates: () -> Unit,
    onOpenFoodDiary: () -> Unit,
    onOpenSteps: () -> Unit,
) {
    // The chat card shows its all-read texts while this is 0.
    val unreadChat by unreadChatState
    // Read through the delegate, so a change to the holder recomposes this block. A value above
    // zero becomes the health row badge, and zero or less gives no badge.
    val openControl by openControlState

    Column(Modifier.fillMaxWidth()) {
        BlockTitle("Сегодня и внимание")
        // run only scopes the content here, and its result is not used.
        run {
            // Weight 1f on both cards gives each half of the row. Top alignment keeps the two
            // cards lined up at the top when their subtitles wrap to different heights.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // A positive count chooses the count texts and anything else chooses the empty
                // texts. For example, 3 gives the title "3 активных", while 0 gives "Пока нет
                // назначений".
                DashStatusCard(
                    emoji = "📋",
                    title = if (activePlans > 0) "$activePlans активных" else "Пока нет назначений",
                    subtitle = if (activePlans > 0) "Нажмите, чтобы посмотреть" else "Тренер добавит план после встречи",
                    modifier = Modifier.weight(1f),
                    onClick = onOpenPlans,
                )
                // The title uses the list size. The "свободно" badge is set only when the list is
                // empty, and a null badge is passed otherwise.
                DashStatusCard(
                    emoji = "📅",
                    title = if (todayAppts.isNotEmpty()) "${todayAppts.size} записей сегодня" else "Сегодня без записей",
                    subtitle = if (todayAppts.isNotEmpty()) "Не забудьте подключиться" else "Отличный день, чтобы записаться",
                    badge = if (todayAppts.isEmpty()) "свободно" else null,
                    modifier = Modifier.weight(1f),
                    onClick = onOpenAppointments,
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // unreadChat is the value read from unreadChatState, so it follows that holder
                // without the caller passing a new count.
                DashStatusCard(
                    emoji = "💬",
                    title = if (unreadChat > 0) "$unreadChat новых" else "Всё прочитано",
                    subtitle = if (unreadChat > 0) "Есть непрочитанные сообщения" else "Новых сообщений нет",
                    modifier = Modifier.weight(1f),
                    onClick = onOpenChat,
                )
                // unreadNotifs is a plain Int, so this card changes only when the caller
                // recomposes it with a new value.
                DashStatusCard(
                    emoji = "🔔",
                    title = if (unreadNotifs > 0) "$unreadNotifs новых" else "Нет новых",
                    subtitle = if (unreadNotifs > 0) "Загляните в уведомления" else "Уведомим, как появится важное",
                    modifier = Modifier.weight(1f),
                    onClick = onOpenNotifications,
                )
            }
            Spacer(Modifier.height(12.dp))

            // takeIf turns a count of 0 into null, so HubRow gets no badge text. A count of 4
            // gives the badge "4".
            HubRow(
                emoji = "🩺",
                title = "Здоровье",
                subtitle = "Анализы, резюме консультаций и назначения врача, контрольные точки",
                onClick = onOpenHealth,
                badge = openControl.takeIf { it > 0 }?.toString(),
            )
            Spacer(Modifier.height(10.dp))

            // Every card in this row has weight 1f, so the width is split evenly. Two cards take
            // half each when showBooking is false, and three cards take a third each when it is
            // true.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // alignByBaseline lines the emoji and the label up on their text baseline, even
                // though the glyphs differ in height.
                ElevatedCard(
                    onClick = onOpenWorkouts,
                    modifier = Modifier.weight(1f),
                ) { Row(Modifier.padding(16.dp)) { Text("🏋️", modifier = Modifier.alignByBaseline()); Spacer(Modifier.width(8.dp)); Text("Тренировки", modifier = Modifier.alignByBaseline()) } }

                ElevatedCard(
                    onClick = onOpenPhotos,
                    modifier = Modifier.weight(1f),
                ) { Row(Modifier.padding(16.dp)) { Text("📸", modifier = Modifier.alignByBaseline()); Spacer(Modifier.width(8.dp)); Text("Фото прогресса", modifier = Modifier.alignByBaseline()) } }

                if (showBooking) {
                    ElevatedCard(
                        onClick = onOpenBooking,
                        modifier = Modifier.weight(1f),
                    ) { Row(Modifier.padding(16.dp)) { Text("📅", modifier = Modifier.alignByBaseline()); Spacer(Modifier.width(8.dp)); Text("Запись к тренеру", modifier = Modifier.alignByBaseline()) } }
                }
            }
            Spacer(Modifier.height(16.dp))
            // WeightWidget takes no arguments, so nothing from this function's parameters reaches
            // it.
            WeightWidget()

            // Month report CTA
            Spacer(Modifier.height(12.dp))
            // The card's visible flag is tied directly to user.has_access.
            MonthReportCard(visible = user.has_access)

            // Смены в спортзале
            Spacer(Modifier.height(12.dp))
            ElevatedCard(
                onClick = onOpenGymDates,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A null contentDescription leaves the icon without its own accessibility
                    // label. The texts beside it describe the card.
                    Icon(Icons.Filled.Event, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text("Смены в спортзале")
                        Spacer(Modifier.height(4.dp))
                        Text("Смена, рабочий день и поиск зала через карты", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))

            // This row has the same half-and-half weight split as the workouts row, but it always
            // shows exactly two cards.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ElevatedCard(
                    onClick = onOpenFoodDiary,
                    modifier = Modifier.weight(1f),
                ) { Row(Modifier.padding(16.dp)) { Text("🥗", modifier = Modifier.alignByBaseline()); Spacer(Modifier.width(8.dp)); Text("Дневник питания", modifier = Modifier.alignByBaseline()) } }

                ElevatedCard(
                    onClick = onOpenSteps,
                    modifier = Modifier.weight(1f),
                ) { Row(Modifier.padding(16.dp)) { Text("👟", modifier = Modifier.alignByBaseline()); Spacer(Modifier.width(8.dp)); Text("Шаги", modifier = Modifier.alignByBaseline()) } }
            }

            Spacer(Modifier.height(20.dp))

            // Сегодня: блок записей
            Text("Сегодня", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The line is drawn only when todayAppts is empty, and the outline colour makes it
            // read as secondary text under the heading.
            if (todayAppts.isEmpty()) {
                Text("Записей на сегодня нет", color = MaterialTheme.colorScheme.outline)
            }
        }
    }
}
