/*
 * Requests a password reset for the trimmed email, swallowing any failure, then clears busy and
 * calls onSent.
 */
package online.solnevel.client.ui

import androidx.compose.runtime.MutableState

import online.solnevel.client.net.Api

internal suspend fun forgotPasswordSend(
    onSent: () -> Unit,
    email: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        Api.forgotPassword(email.value.trim())
    }
    busy.value = false
    onSent()
}
