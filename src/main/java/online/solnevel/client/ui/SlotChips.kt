/*
 * Lays out each slot string as a filter chip in a flow row; a chip is selected when its string
 * equals the shared slot state, and tapping it writes that string into the state.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Раскладка слотов чипами: выбранный слот подсвечен, нажатие на чип выбирает слот.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.SlotChips(slots: List<String>, slotState: MutableState<String>) {
    slots.forEach { s ->
        val on = slotState.value == s
        // Keyed on the slot string, so the click lambda is rebuilt only when s changes.
        val click = remember(s) { { slotState.value = s } }
        FilterChip(
            selected = on,
            onClick = click,
            label = { SlotChipLabel(s) },
            shape = pill
        )
    }
}

@Composable
private fun SlotChipLabel(slot: String) = Text(slot)
