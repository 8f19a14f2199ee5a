/*
 * Renders the food diary screen body from state that the caller holds. While the loading flag is
 * true it shows only a centered spinner. Otherwise it builds one scrolling list in a fixed order:
 * an optional shopping section, the totals, the today header, a hint when there are no entries,
 * and one card per entry. The same state holders are passed down to the child composables, so they
 * all share this screen's state.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import online.solnevel.client.net.FoodEntry
import online.solnevel.client.net.ShoppingItem

/**
 * Содержимое дневника питания: индикатор загрузки или список с покупками, итогами, заголовком и записями.
 */
internal class FoodDiaryContent(
    private val totalKcal: Int,
    private val today: String,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val shopping: MutableState<List<ShoppingItem>>,
    private val shoppingExpanded: MutableState<Boolean>,
    private val entries: MutableState<List<FoodEntry>>,
) {
    @Composable
    operator fun invoke(pad: PaddingValues) {
        if (loading.value) {
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Returning here means the spinner and the list never show at the same time.
            return
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
        ) {
            // The shopping section is added only when there is at least one item, so an empty list
            // takes no space.
            if (shopping.value.isNotEmpty()) {
                item { FoodDiaryShoppingSection(shoppingExpanded = shoppingExpanded, shopping = shopping) }
            }
            item { FoodDiaryTotals(totalKcal = totalKcal, entries = entries) }
            // TodayHeader is built first and then called with this item's scope as its receiver.
            item { TodayHeader(today = today, totalKcal = totalKcal)(this) }
            // The hint is added in addition to the items call below, which adds nothing when the
            // list is empty.
            if (entries.value.isEmpty()) {
                item { EmptyFoodDiaryHint() }
            }
            // Keying by id keeps each card's Compose state tied to its entry when entries are
            // removed or reordered, so ids must be unique within the list.
            items(
                items = entries.value,
                key = { it.id },
            ) { e ->
                ElevatedCard(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                    FoodEntryCard(scope = scope, entry = e, today = today, entries = entries, shopping = shopping)(this)
                }
            }
        }
    }
}
