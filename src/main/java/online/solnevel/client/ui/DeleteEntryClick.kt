/*
 * A no-argument click handler that deletes one food entry without blocking the caller, by
 * launching DeleteEntryJob in the given coroutine scope.
 */
package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.client.net.FoodEntry
import online.solnevel.client.net.ShoppingItem

internal class DeleteEntryClick(
    private val scope: CoroutineScope,
    private val entry: FoodEntry,
    private val today: String,
    private val entries: MutableState<List<FoodEntry>>,
    private val shopping: MutableState<List<ShoppingItem>>,
) : () -> Unit {
    override fun invoke() {
        // Each click starts its own job, and nothing stops repeated clicks from overlapping.
        scope.launch { DeleteEntryJob(entry, today, entries, shopping).run() }
    }
}
