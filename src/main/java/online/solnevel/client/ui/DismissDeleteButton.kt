/*
 * Cancel button for the same confirmation flag that ConfirmDeleteButton uses. Pressing it only
 * sets the flag to false and deletes nothing.
 */
package online.solnevel.client.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun DismissDeleteButton(
    confirmDelete: MutableState<Boolean>,
) {
    TextButton(onClick = { confirmDelete.value = false }) {
        Text("Отмена")
    }
}
