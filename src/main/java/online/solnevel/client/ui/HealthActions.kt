/*
 * Lays out a row of chips, spaced by the small spacing step, and passes each tap straight to the
 * matching callback the caller supplies; the composable holds no state of its own.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HealthActions(
    onOpenIntake: () -> Unit,
    onOpenCycle: () -> Unit,
    onOpenPhotos: () -> Unit,
    showBooking: Boolean,
    onOpenBooking: () -> Unit
) {
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        AssistChip(onClick = onOpenIntake, label = { Text("Приём") })
        AssistChip(onClick = onOpenCycle, label = { Text("Цикл") })
        AssistChip(onClick = onOpenPhotos, label = { Text("Фото") })
        // The booking chip is added only when showBooking is true, so the row holds three or four
        // chips.
        if (showBooking) {
            AssistChip(onClick = onOpenBooking, label = { Text("Запись") })
        }
    }
}
