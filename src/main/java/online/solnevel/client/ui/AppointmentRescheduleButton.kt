/*
 * Shows a text button that launches rescheduleAppointment in the caller's scope, passing along the
 * shared note, askNote and error states.
 */
package online.solnevel.client.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.client.net.Appointment

@Composable
internal fun AppointmentRescheduleButton(
    scope: CoroutineScope,
    appointment: Appointment,
    onChanged: () -> Unit,
    note: MutableState<String>,
    askNote: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // The button is disabled while the note is empty or whitespace only, so a note such as "   "
    // cannot start a reschedule.
    TextButton(
        onClick = { scope.launch { rescheduleAppointment(appointment, note, onChanged, askNote, error) } },
        enabled = note.value.isNotBlank()
    ) { Text("Сообщить клиенту") }
}
