/*
 * Draws the day header of a lazy list: a bold title with the formatted date, a muted line with the
 * calorie total, and spacing below.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TodayHeader(
    private val today: String,
    private val totalKcal: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text("Сегодня, ${formatDate(today)}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // Shows totalKcal exactly as given, since the caller computes the sum.
        Text(
            "Итого: $totalKcal ккал",
            color = MaterialTheme.colorScheme.outline,
            fontSize = 13.sp,
        )
        // Leaves 10 dp of space below the header text.
        Spacer(Modifier.height(10.dp))
    }
}
