/*
 * Shows the given month's name with its first letter capitalised and no suffix.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.time.LocalDate

@Composable
internal fun RowScope.PreviousMonthLabel(prev: LocalDate) {
    // Same 1-based to 0-based shift: month 1 reads index 0.
    val m = MONTHS_RU[prev.monthValue - 1]
    Text(m.replaceFirstChar { it.uppercase() })
}
