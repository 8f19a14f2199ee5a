/*
 * Draws one diary entry as a row with two parts: a text column with the meal name, the entry text
 * and an optional macro line, and a × button that deletes the entry. The button's handler gets the
 * shared entries and shopping state, so the diary is reloaded after a deletion.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import online.solnevel.client.net.FoodEntry
import online.solnevel.client.net.ShoppingItem

internal class FoodEntryCard(
    private val scope: CoroutineScope,
    private val entry: FoodEntry,
    private val today: String,
    private val entries: MutableState<List<FoodEntry>>,
    private val shopping: MutableState<List<ShoppingItem>>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(
            Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (entry.meal_label.isBlank()) entry.meal_type else entry.meal_label,
                    color = green,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    entry.content,
                    fontSize = 14.sp,
                )
                // Only the values that are present are joined, and toInt truncates. For example,
                // calories 320 and protein 12.7 with no fat or carbs give "320 ккал · Б12".
                val macros = listOfNotNull(
                    entry.calories?.let { "$it ккал" },
                    entry.protein?.let { "Б${it.toInt()}" },
                    entry.fat?.let { "Ж${it.toInt()}" },
                    entry.carbs?.let { "У${it.toInt()}" },
                ).joinToString(" · ")
                // When all four values are null the joined string is empty, so no macro line is
                // drawn.
                if (macros.isNotBlank()) {
                    Text(
                        macros, color = MaterialTheme.colorScheme.outline, fontSize = 12.sp,
                    )
                }
            }
            // The handler is kept across recompositions and rebuilt only when scope, entry or
            // today changes. Passing a new entries or shopping holder alone does not rebuild it.
            val onDelete = remember(scope, entry, today) {
                DeleteEntryClick(scope, entry, today, entries, shopping)
            }
            IconButton(onClick = onDelete,
                content = { Text("×") },
            )
        }
    }
}
