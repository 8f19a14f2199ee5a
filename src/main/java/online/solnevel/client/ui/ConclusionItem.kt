/*
 * Draws one entry of the conclusions list inside a lazy list, reading the current health data from
 * shared state each time it composes.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ConclusionItem(private val data: MutableState<HealthData>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The second argument is true only for index 0, and the index must lie within conclusions;
        // a small spacer follows every card.
        ConclusionCard(data.value.conclusions[index], index == 0); Spacer(Modifier.height(Spacing.sm))
    }
}
