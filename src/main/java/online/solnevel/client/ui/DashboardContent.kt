/*
 * Builds the dashboard header as one lazy-list item. It shows two rows of tappable stat cards for
 * active plans, today's appointments, unread chat and notifications, then a weight widget, then
 * navigation cards for the gym calendar, the food diary and steps, and finally a "today" heading.
 * Each card only forwards a tap to the matching constructor callback. Counts arrive as plain
 * values, except unread chat, which is read from a MutableState during composition, so a change to
 * it recomposes this item.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.solnevel.client.net.Appointment

/**
 * All values are captured at construction. The plain counts and the list stay fixed for this
 * instance, while unreadChat keeps tracking its state.
 */
private class DashboardContent(
    private val onOpenGymDates: () -> Unit,
    private val todayAppts: List<Appointment>,
    private val activePlans: Int,
    private val onOpenPlans: () -> Unit,
    private val onOpenAppointments: () -> Unit,
    private val onOpenChat: () -> Unit,
    private val unreadNotifs: Int,
    private val onOpenNotifications: () -> Unit,
    private val unreadChat: (MutableState<Int>),
    private val onOpenFoodDiary: () -> Unit,
    private val onOpenSteps: () -> Unit
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Each card gets weight(1f), so the two cards in a row split the width equally, with 12 dp
        // between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The highlight is on whenever at least one plan is active. For example, 2 shows "2"
            // highlighted, while 0 shows "0" plain.
            StatCard(
                title = "Активных назначений",
                value = "$activePlans",
                icon = Icons.AutoMirrored.Filled.Assignment,
                highlight = activePlans > 0,
                modifier = Modifier.weight(1f),
                onClick = onOpenPlans
            )
            // The value and the highlight both come from todayAppts. Three appointments show "3"
            // highlighted, and an empty list shows "0" plain.
            StatCard(
                title = "Сегодня записей",
                value = "${todayAppts.size}",
                icon = Icons.Filled.CalendarMonth,
                highlight = todayAppts.isNotEmpty(),
                modifier = Modifier.weight(1f),
                onClick = onOpenAppointments
            )
        }

        Spacer(Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Reading unreadChat.value here subscribes this composition to the state, so a new
            // count updates both the number and the highlight without building a new instance.
            StatCard(
                title = "Непрочитанных в чате",
                value = "${unreadChat.value}",
                icon = Icons.AutoMirrored.Filled.Chat,
                highlight = unreadChat.value > 0,
                modifier = Modifier.weight(1f),
                onClick = onOpenChat
            )
            // This card follows the same rule as the others: any count above zero highlights it,
            // and a tap calls onOpenNotifications.
            StatCard(
                title = "Уведомлений",
                value = "$unreadNotifs",
                icon = Icons.Filled.Notifications,
                highlight = unreadNotifs > 0,
                modifier = Modifier.weight(1f),
                onClick = onOpenNotifications
            )
        }

        Spacer(Modifier.height(12.dp))
        // The weight widget receives nothing from this class and is placed between the stat rows
        // and the navigation cards.
        WeightWidget()
        Spacer(Modifier.height(12.dp))
        // A full-width card whose only action is to call onOpenGymDates when tapped.
        ElevatedCard(
            onClick = onOpenGymDates,
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(
                    "Календарь посещений трененажёрного зала",
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Нажмите чтобы открыть календарь и отметить дни посещения тренажёрного зала",
                    color = MaterialTheme.colorScheme.outline
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // The food diary and steps cards share this row equally, and each forwards its tap to its
        // own callback.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            ElevatedCard(
                onClick = onOpenFoodDiary,
                modifier = Modifier.weight(1f)
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text("Дневник питания", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(4.dp))
                    Text("Ведите дневник питания", color = MaterialTheme.colorScheme.outline)
                }
            }
            ElevatedCard(
                onClick = onOpenSteps,
                modifier = Modifier.weight(1f)
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text("Шаги за последней неделей", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Нажмите чтобы отметить подтверждённые шаги за последнюю неделю",
                        color = MaterialTheme.colorScheme.outline
                    )
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        // This heading is always drawn, even when there are no appointments today.
        Text("Сегодня", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Only the empty case adds text here. When appointments exist, the heading is the last
        // thing this item draws.
        if (todayAppts.isEmpty()) {
            Text("Записей на сегодня нет", color = MaterialTheme.colorScheme.outline)
        }
    }
}
