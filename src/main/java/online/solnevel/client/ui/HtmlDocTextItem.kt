/*
 * Draws one paragraph of document text as a lazy-list item at 13sp with 18sp line height, ignoring
 * the item scope.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Абзац текста документа. */
private class HtmlDocTextItem(private val t: String) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Text(t, fontSize = 13.sp, lineHeight = 18.sp)
    }
}
