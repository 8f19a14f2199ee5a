/*
 * Shows a fixed save-draft label; the RowScope receiver limits calls to row content.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SaveDraftLabel() {
    Text("Сохранить черновик")
}
