/*
 * Text button that finishes a pending deletion. It clears the shared confirmation flag and then
 * runs the caller's delete action.
 */
package online.solnevel.client.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ConfirmDeleteButton(
    onDelete: () -> Unit,
    confirmDelete: MutableState<Boolean>,
) {
    // The flag is cleared before onDelete runs, so the prompt closes even if the action throws.
    TextButton(onClick = {
        confirmDelete.value = false
        onDelete()
    }) {
        Text("Удалить")
    }
}
