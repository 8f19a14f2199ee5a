/*
 * Shows a save button that sends the entered date as a new cycle start inside a coroutine. On
 * success it closes the add mode, calls tick and reloads the cycle into data. On failure it writes
 * the exception message, or a fixed fallback text, into error.
 */
package online.solnevel.client.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.CycleData

@Composable
fun CycleScreenButton(
    scope: CoroutineScope,
    tick: () -> Unit,
    newDate: MutableState<String>,
    adding: MutableState<Boolean>,
    data: MutableState<CycleData?>,
    error: MutableState<String?>,
) {
    // Remembered per scope and tick, so the lambda is rebuilt only when those change.
    // newDate.value is read when the click happens, so the latest date is sent even though newDate
    // is not a key.
    val onClick: () -> Unit =
        remember(scope, tick) {
            {
                scope.launch {
                    runCatching { ApiCrm.addCycleStart(newDate.value) }
                        .onSuccess {
                            // adding is cleared and tick called before reloadCycle runs.
                            adding.value = false
                            tick()
                            reloadCycle(data)
                        }.onFailure { error.value = it.message ?: "Не удалось сохранить" }
                }
            }
        }
    TextButton(onClick = onClick) {
        Text("Сохранить")
    }
}
