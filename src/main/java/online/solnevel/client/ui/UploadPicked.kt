/*
 * Uploads the picked photo with the selected angle and today's date as ISO text; on success it
 * calls tick and reloads the list, and on failure it puts the message into error.
 */
package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.ProgressPhoto

suspend fun uploadPicked(
    picked: PickedPhoto,
    angle: MutableState<String>,
    tick: () -> Unit,
    photos: MutableState<List<ProgressPhoto>?>,
    error: MutableState<String?>,
    uploading: MutableState<Boolean>,
) {
    runCatching {
        ApiCrm.uploadPhoto(
            picked.bytes, picked.fileName, angle.value, LocalDate.now().toString(), "")
    }.onSuccess {
        tick()
        photos.reload()
    }.onFailure {
        error.value = it.message ?: "Не удалось загрузить" }
    // Reset after either outcome.
    uploading.value = false
}
