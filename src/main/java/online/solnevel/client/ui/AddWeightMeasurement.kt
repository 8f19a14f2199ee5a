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
    // The list is reloaded even if adding failed; a failed add keeps the input and says so.
    val added = runCatching { Api.addMeasurement(date = today, weight = w) }
        .onFailure { uiToast("Не удалось сохранить вес") }.isSuccess
    runCatching { measurements.value = Api.measurements() }
    if (added) input.value = ""
    busy.value = false
}
