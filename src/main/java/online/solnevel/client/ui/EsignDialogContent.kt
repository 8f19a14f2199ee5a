/*
 * Shows the sign button of an e-signature dialog whose state the caller holds in the passed
 * MutableState objects. A click sends the started request's id and the entered code in the
 * caller's scope. It then calls onDone on success or writes the error text to error.
 */
package online.solnevel.client.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.EsignStart

internal class EsignDialogContent(
    private val scope: CoroutineScope,
    private val onDone: () -> Unit,
    private val start: MutableState<EsignStart?>,
    private val code: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Enabled only with a started signing, exactly six code characters and no request pending,
        // so "12345" keeps it disabled.
        val canConfirm = start.value != null &&
                (code.value.length == 6) &&
                !busy.value
        /** Подтвердить подпись введённым кодом. */
        val onConfirm = remember(scope, onDone) {
            {
                val sign = start.value
                if (sign != null) {
                    // Set before launching, so the button disables at once and a second tap sends
                    // nothing while a request is pending.
                    busy.value = true
                    error.value = ""
                    scope.launch {
                        runCatching { ApiCrm.esignConfirm(sign.request_id, code.value) }
                            .onSuccess { onDone() }
                            .onFailure {
                                // Keeps the text after the first ": ", so "400: Bad code" shows
                                // "Bad code"; a message without it stays whole.
                                error.value =
                                    (it.message ?: "Не удалось подписать").substringAfter(": ")
                            }
                        busy.value = false
                    }
                }
            }
        }
        Button(onClick = onConfirm, enabled = canConfirm) { Text("Подписать") }
    }
}
