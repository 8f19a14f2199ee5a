/*
 * Lazy-list item that draws one open control task row, chosen by index from the list captured at
 * construction.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import online.solnevel.client.net.ControlTask

internal class OpenTaskItem(private val open: List<ControlTask>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        ControlTaskRow(open[index])
    }
}
