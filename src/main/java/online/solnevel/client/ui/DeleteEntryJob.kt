/*
 * Deletes one diary entry on the server through Api, then refreshes the shared entry and shopping
 * lists for the given day.
 */
package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.Api
import online.solnevel.client.net.FoodEntry
import online.solnevel.client.net.ShoppingItem

internal class DeleteEntryJob(
    private val entry: FoodEntry,
    private val today: String,
    private val entries: MutableState<List<FoodEntry>>,
    private val shopping: MutableState<List<ShoppingItem>>,
) {
    suspend fun run() {
        // A failed delete is ignored; the diary is reloaded either way.
        runCatching { Api.deleteFoodEntry(entry.id) }
        // The reload starts only after the delete call has returned or failed, so it can already
        // show the entry gone.
        reloadFoodDiary(today, entries, shopping)
    }
}
