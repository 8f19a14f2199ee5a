/*
 * Shows today's weight to one decimal, or a plain heading.
 */
package online.solnevel.client.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import online.solnevel.client.net.Measurement

@Composable
internal fun WeightWidgetTodayLabel(
    todayEntry: Measurement?
) {
    // A null entry or a null weight falls back to the heading.
    Text(
        text = todayEntry?.weight?.let { "%.1f кг сегодня".format(it) }
            ?: "Вес, кг"
    )
}
