/*
 * Holds one quick-reply string and draws it as 13sp text; the RowScope receiver means it can only
 * be called inside a row.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class QuickReplyLabel(
    private val reply: String,
) {
    @Composable
    fun RowScope.Content() {
        Text(reply, fontSize = 13.sp)
    }
}
