/*
 * Sends the done or not-done mark for one assignment, reloads the list, then confirms in a
 * snackbar.
 */
package online.solnevel.client.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import online.solnevel.client.net.Api
import online.solnevel.client.net.AssignmentRow

suspend fun completeAssignmentAndReport(
    done: Boolean,
    a: AssignmentRow,
    snackbar: SnackbarHostState,
    list: MutableState<List<AssignmentRow>>,
) {
    try {
        if (done) Api.completeAssignment(a.id) else Api.uncompleteAssignment(a.id)
        // The reload runs only after the server call succeeds; any exception skips it and shows
        // its message instead.
        reload(list)
        snackbar.showSnackbar(if (done) "Отмечено выполненным ✓" else "Отметка снята")
    } catch (e: Exception) {
        snackbar.showSnackbar(e.message ?: "Ошибка")
    }
}
