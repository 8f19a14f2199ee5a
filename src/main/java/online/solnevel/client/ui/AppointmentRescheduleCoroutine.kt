/*
 * Sends a reschedule call with the appointment's note and resets askNote on both success and
 * failure.
 */
package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.Appointment

internal suspend fun rescheduleAppointment(
    appointment: Appointment,
    note: MutableState<String>,
    onChanged: () -> Unit,
    askNote: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // The note is trimmed before it is sent, so "  moved  " goes out as "moved".
    runCatching { ApiCrm.attend(appointment.id, "reschedule", note.value.trim()) }
        .onSuccess {
            askNote.value = false
            onChanged()
        }
        .onFailure {
            // A failure without a message stores the fixed fallback text.
            error.value = it.message ?: "Не получилось"
            askNote.value = false
        }
}
