/*
 * Draws one lazy-list item for a month calendar. Arrow buttons move the shared month state back or
 * forward by one month. Because YearMonth is immutable, each move assigns a new value, and Compose
 * then recomposes this item. The header label and the grid both read that month. The grid also
 * gets the appointment counts for each date and the current selection, and its date callback
 * writes the tapped date into the shared selected state.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import java.time.LocalDate
import java.time.YearMonth
import online.solnevel.client.net.Appointment

// Month header with previous/next navigation, followed by the month grid.
internal class TrainingCalendarMonthItem(
    private val dates: Map<String, List<Appointment>>,
    private val selected: MutableState<LocalDate?>,
    private val month: MutableState<YearMonth>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Companion.CenterVertically) {
            TextButton(
                onClick = {
                    month.value = month.value.minusMonths(1)
                },
                modifier = Modifier.Companion.semantics({ contentDescription = "Предыдущий месяц" }),
            ) {
                Text("‹")
            }
            Text(
                text = month.value.format(monthLabel).replaceFirstChar({ it.titlecase(russian) }),
                modifier = Modifier.Companion.weight(1f),
                fontWeight = FontWeight.Companion.Bold,
            )
            TextButton(
                onClick = {
                    month.value = month.value.plusMonths(1)
                },
                modifier = Modifier.Companion.semantics({ contentDescription = "Следующий месяц" }),
            ) {
                Text("›")
            }
        }
        val currentMonth = month.value
        val selectedDate = selected.value
        // Number of appointments per date key
        val countsByDate = dates.mapValues({ (_, appointments) ->
            appointments.size
        })
        // An empty appointment list still gives an entry with count 0. A date missing from the map
        // gets no entry at all.
        TrainingMonthGrid(
            currentMonth,
            selectedDate,
            countsByDate,
            { date ->
                selected.value = date
            },
        )
    }
}
