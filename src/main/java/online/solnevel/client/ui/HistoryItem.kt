/*
 * Adds a toggle that expands or hides every lab panel except the first from the shared health
 * data. The open/closed flag is held in remember, so it survives recomposition of this item.
 * Tapping a result in any listed panel writes it into dynamicsFor for whatever observes that
 * state.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import online.solnevel.client.net.LabResult

internal class HistoryItem(
    private val data: MutableState<HealthData>,
    private val dynamicsFor: MutableState<LabResult?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(Spacing.sm))
        var showHistory by remember { mutableStateOf(false) }
        TextButton(onClick = { showHistory = !showHistory }) {
            Text(if (showHistory) "Скрыть предыдущие сдачи"
            else "Предыдущие сдачи (${data.value.panels.size - 1})")
        }
        // Panels are listed from the second onward in stored order, each followed by a spacer.
        if (showHistory) data.value.panels.drop(1).forEach { p ->
            PanelCard(p) { dynamicsFor.value = it }; Spacer(Modifier.height(Spacing.sm))
        }
    }
}
