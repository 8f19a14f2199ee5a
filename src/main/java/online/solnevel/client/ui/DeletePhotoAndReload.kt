package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.ProgressPhoto

// Deletes a photo on the server, clears the currently viewed photo, and reloads the photo list.
// A failed delete says so; the list is reloaded either way.
suspend fun deletePhotoAndReload(
    photo: ProgressPhoto,
    viewing: MutableState<ProgressPhoto?>,
    photos: MutableState<List<ProgressPhoto>?>,
) {
    runCatching { ApiCrm.deletePhoto(photo.id) }.onFailure { uiToast("Не удалось удалить фото") }
    // Cleared before the reload suspends, so the viewer closes without waiting for the list to
    // refresh.
    viewing.value = null
    photos.reload()
}
