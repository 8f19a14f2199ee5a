/*
 * Shows the current month's name, capitalised, followed by an "ongoing" marker.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.time.LocalDate

@Composable
internal fun RowScope.CurrentMonthLabel(now: LocalDate) {
    // monthValue runs from 1 to 12, so May (5) reads index 4.
    val m = MONTHS_RU[now.monthValue - 1]
    Text(m.replaceFirstChar { it.uppercase() } + " (идёт)")
}
