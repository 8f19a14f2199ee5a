/*
 * Lazy-list item that shows a single lab panel card and stores any result chosen inside it in
 * shared dynamicsFor state.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import online.solnevel.client.net.LabPanel
import online.solnevel.client.net.LabResult

internal class PanelItem(
    private val last: LabPanel,
    private val dynamicsFor: MutableState<LabResult?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Each selection overwrites the previous value.
        PanelCard(last) { dynamicsFor.value = it }
    }
}
