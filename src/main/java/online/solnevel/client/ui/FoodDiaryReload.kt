/*
 * Forwards the date string and both state holders unchanged to reload, so it must be called from a
 * coroutine.
 */
package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.FoodEntry
import online.solnevel.client.net.ShoppingItem

internal suspend fun reloadFoodDiary(
    today: String,
    entries: MutableState<List<FoodEntry>>,
    shopping: MutableState<List<ShoppingItem>>,
) = reload(today, entries, shopping)
