package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.Api
import online.solnevel.client.net.Measurement

// The list is reloaded either way; a failed add keeps the input and says so.
private suspend fun submitWeight(
    today: String,
    w: Double,
    measurements: MutableState<List<Measurement>>,
    input: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // Runs before the reload, so a successful add appears in the fetched list.
    val added = runCatching { Api.addMeasurement(today, w) }.onFailure { uiToast("Не удалось сохранить вес") }.isSuccess
    runCatching { measurements.value = Api.measurements() }
    // busy is cleared last, so the spinner stays up until the reload finishes or fails.
    if (added) input.value = ""
    busy.value = false
}
