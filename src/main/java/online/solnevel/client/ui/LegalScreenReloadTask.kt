/*
 * Wraps legalScreenReload, passing the data and error states, in a suspend invoke that needs a
 * CoroutineScope receiver.
 */
package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import online.solnevel.client.net.LegalSummary

internal class LegalScreenReloadTask(
    private val data: MutableState<LegalSummary?>,
    private val error: MutableState<String?>,
) {
    suspend operator fun CoroutineScope.invoke() {
        legalScreenReload(data, error)
    }
}
