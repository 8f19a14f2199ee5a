package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.Api
import online.solnevel.client.net.Measurement

suspend fun addWeightMeasurement(
    today: String,
    w: Double,
    measurements: MutableState<List<Measurement>>,
    input: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Failures are ignored: the list is reloaded even if adding failed, and the input is cleared
    // either way.
    runCatching { Api.addMeasurement(date = today, weight = w) }
    runCatching { measurements.value = Api.measurements() }
    input.value = ""
    busy.value = false
}
