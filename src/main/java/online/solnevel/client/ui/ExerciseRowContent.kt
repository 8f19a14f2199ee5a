/*
 * Lays out one editable exercise row: a name field with a delete button on top, and weight, reps
 * and sets fields below. Each edit writes a changed copy of the row's RowState back into the
 * shared rows list at index. The list, not this function, holds the row's data.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ExerciseRowContent(
    state: RowState,
    suggestions: List<String>,
    index: Int,
    rows: SnapshotStateList<RowState>,
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Replacing the element at index in the snapshot list is what makes an edit appear on
            // recomposition.
            ExerciseNameField(
                state.name,
                suggestions,
                { rows[index] = state.copy(name = it) },
                Modifier.weight(1f),
            )
            // Removing the row shifts every later row down by one. Deleting the last row would
            // leave the list empty, so a fresh RowState is added back.
            IconButton(onClick = {
                rows.removeAt(index)
                // The editor always keeps at least one (blank) row.
                if (rows.isEmpty()) {
                    rows.add(RowState())
                }
            }) {
                Icon(Icons.Default.Delete, contentDescription = null)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Unlike reps and sets, this callback applies no digit filter to weight.
            NumberField(
                "Вес, кг",
                state.weight,
                { rows[index] = state.copy(weight = it) },
                Modifier.weight(1f),
            )
            // Reps and sets accept digits only.
            NumberField(
                "Повторы",
                state.reps,
                { rows[index] = state.copy(reps = it.filter { c -> c.isDigit() }) },
                Modifier.weight(1f),
            )
            // For example, typing "3x" stores "3", and pasting "1 2" stores "12".
            NumberField(
                "Подходы",
                state.sets,
                { rows[index] = state.copy(sets = it.filter { c -> c.isDigit() }) },
                Modifier.weight(1f),
            )
        }
    }
}
