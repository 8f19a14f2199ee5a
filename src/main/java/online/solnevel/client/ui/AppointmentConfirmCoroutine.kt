/*
 * Asks ApiCrm to confirm one appointment, then runs onChanged on success, or on failure writes the
 * exception's message (or a fixed fallback text) into error.
 */
package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.Appointment

internal suspend fun confirmAppointment(
    appointment: Appointment,
    onChanged: () -> Unit,
    error: MutableState<String?>
) {
    runCatching { ApiCrm.attend(appointment.id, "confirm") }
        .onSuccess { onChanged() }
        .onFailure { error.value = it.message ?: "Не получилось" }
}
