/*
 * Lays out a conclusion's file entry in a row as a document icon, a fixed 6 dp gap, then the
 * file's label.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.solnevel.client.net.Conclusion

@Composable
internal fun RowScope.ConclusionFileContent(conclusion: Conclusion) {
    Icon(Icons.Default.Description, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    // A label that is empty or only whitespace falls back to a fixed caption, so the row never
    // shows blank text.
    Text(conclusion.file_label.ifBlank { "Скан официального заключения" })
}
