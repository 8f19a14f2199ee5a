package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.Api
import online.solnevel.client.net.Measurement

// Failures are ignored; the list is reloaded and the form reset either way.
private suspend fun submitWeight(
    today: String,
    w: Double,
    measurements: MutableState<List<Measurement>>,
    input: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // Runs before the reload, so a successful add appears in the fetched list.
    runCatching { Api.addMeasurement(today, w) }
    runCatching { measurements.value = Api.measurements() }
    // busy is cleared last, so the spinner stays up until the reload finishes or fails.
    input.value = ""; busy.value = false
}
