package online.solnevel.client.ui

import androidx.compose.runtime.MutableState

import online.solnevel.client.net.Api
import online.solnevel.client.net.InvoiceRequestRow

/** Sends the invoice request, then stores the result or the error message and clears the busy flag. */
internal suspend fun submitInvoiceRequest(
    note: MutableState<String>,
    request: MutableState<InvoiceRequestRow?>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching { Api.requestInvoice(note.value) }
        .onSuccess { request.value = it }
        .onFailure { error.value = it.message ?: "Не удалось отправить заявку" }
    // Runs after success and failure alike, so busy is always cleared. On failure, request keeps
    // its previous value.
    busy.value = false
}
