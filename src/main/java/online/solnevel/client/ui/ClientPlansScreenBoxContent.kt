/*
 * Each plan card gets two callbacks: a done handler built by assignmentDoneHandler, which also
 * receives the tick, the scope, the snackbar host and the shared list state, and a start-workout
 * action built by startWorkoutAction. The cards are drawn from shown, while listState is only
 * passed on to the done handler.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import online.solnevel.client.net.AssignmentRow

// Pull-to-refresh content: a consultation prompt when there are no plans, otherwise the plan cards
// and the consultation button under them.
@Composable
internal fun BoxScope.ClientPlansScreenBoxContent(
    shown: List<AssignmentRow>,
    onBookConsultation: () -> Unit,
    tick: () -> Unit,
    scope: CoroutineScope,
    onStartWorkout: (Int) -> Unit,
    snackbarHostState: SnackbarHostState,
    listState: MutableState<List<AssignmentRow>>,
) {
    if (shown.isEmpty()) {
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item { ClientPlansEmptyItem(onBookConsultation) }
        }
    } else {
        // Spacing.lg puts 16.dp of padding around the whole list content.
        LazyColumn(contentPadding = PaddingValues(Spacing.lg)) {
            // Each row's key is its id, so a card keeps its remembered callbacks when plans are
            // added, removed or reordered; two rows with the same id would make LazyColumn throw.
            items(
                count = shown.size,
                key = { shown[it].id },
                itemContent = { idx ->
                    val item = shown[idx]
                    val onAction =
                        remember(tick, scope, item) {
                            // This handler is rebuilt only when tick, scope or item changes; a new
                            // snackbarHostState or listState alone keeps the earlier handler.
                            assignmentDoneHandler(tick, scope, item, snackbarHostState, listState)
                        }
                    val onStartWorkoutAction =
                        remember(onStartWorkout, item) {
                            // This action is rebuilt only when the callback or the plan row
                            // changes.
                            startWorkoutAction(onStartWorkout, item)
                        }
                    PlanCard(item, onAction, onStartWorkoutAction)
                    Spacer(Modifier.height(Spacing.md))
                },
            )
            // The consultation button is a trailing list item, so it sits after the last card and
            // scrolls with the list.
            item {
                Spacer(Modifier.height(4.dp))
                Button(
                    onClick = onBookConsultation,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = green),
                ) { Text("Записаться на консультацию") }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
