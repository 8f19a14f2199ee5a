/*
 * Shows the heading row above the day list. When a date is selected, the heading is that date
 * formatted with dayLabel and capitalized. When nothing is selected, it is a fixed month-wide
 * title. A reset button appears only while a date is selected. It sets the shared selection back
 * to null, which switches the heading to the month title and hides the button on the next
 * recomposition.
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
import androidx.compose.ui.text.font.FontWeight
import java.time.LocalDate

// Title for the selected day (or the whole month) with a button to clear the selection.
internal class TrainingCalendarSelectedDayItem(
    private val selected: MutableState<LocalDate?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(Modifier.Companion.fillMaxWidth(), verticalAlignment = Alignment.Companion.CenterVertically) {
            Text(
                text = selected.value?.format(dayLabel)?.let({
                    it.replaceFirstChar({ it.titlecase(russian) })
                }) ?: "Тренировки за месяц",
                modifier = Modifier.Companion.weight(1f),
                fontWeight = FontWeight.Companion.Bold,
            )
            if (selected.value != null) {
                TextButton(
                    onClick = {
                        selected.value = null
                    },
                ) {
                    Text("Сбросить")
                }
            }
        }
    }
}
