/*
 * Builds the done-toggle callback for one assignment: each call runs tick right away, then
 * launches completeAssignmentAndReport in scope with the new flag.
 */
package online.solnevel.client.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.client.net.AssignmentRow

fun assignmentDoneHandler(
    tick: () -> Unit,
    scope: CoroutineScope,
    a: AssignmentRow,
    snackbar: SnackbarHostState,
    list: MutableState<List<AssignmentRow>>,
): (Boolean) -> Unit = { done ->
    tick()
    scope.launch {
        completeAssignmentAndReport(done, a, snackbar, list)
    }
}
