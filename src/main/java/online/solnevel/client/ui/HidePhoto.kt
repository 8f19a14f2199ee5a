package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.ProgressPhoto

suspend fun hidePhotoAndReload(
    photo: ProgressPhoto,
    viewing: MutableState<ProgressPhoto?>,
    photos: MutableState<List<ProgressPhoto>?>,
) {
    // A failed hide says so; the viewer closes and the list reloads either way.
    runCatching {
        // runCatching also catches cancellation, so no failure here ever reaches the caller.
        ApiCrm.hidePhoto(photo.id, true)
    }.onFailure { uiToast("Не удалось скрыть фото") }
    viewing.value = null
    photos.reload()
}
