/*
 * Lazy-list item that draws one prescription card, chosen by index from the list given at
 * construction.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import online.solnevel.client.net.Prescription

internal class DrugItem(private val active: List<Prescription>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the active list.
        DrugCard(active[index])
    }
}
