/*
 * Renders one entry of a cycle's log as a rounded card in a lazy list. It picks the row by index
 * from data.log and hands it to CycleLogRowContent, passing the coroutine scope and the shared
 * cycle state through unchanged.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import online.solnevel.client.net.CycleData

@Composable
fun LazyItemScope.CycleLogItem(
    index: Int,
    data: CycleData,
    scope: CoroutineScope,
    dataDelegate: MutableState<CycleData?>,
) {
    // The caller supplies index from the lazy list, so it has to address an existing entry of
    // data.log.
    val row = data.log[index]
    // The 6 dp bottom padding keeps cards apart, because each item adds only its own gap below.
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        CycleLogRowContent(row, scope, dataDelegate)
    }
}
