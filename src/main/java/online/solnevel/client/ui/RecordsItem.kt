/*
 * Lazy-list item that renders the records of the current shared health data as one card.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RecordsItem(private val data: MutableState<HealthData>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        RecordsCard(data.value.records)
    }
}
