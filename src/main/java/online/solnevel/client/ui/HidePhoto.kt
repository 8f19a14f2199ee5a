package online.solnevel.client.ui

import androidx.compose.runtime.MutableState
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.ProgressPhoto

suspend fun hidePhotoAndReload(
    photo: ProgressPhoto,
    viewing: MutableState<ProgressPhoto?>,
    photos: MutableState<List<ProgressPhoto>?>,
) {
    // A failed hide is ignored; the viewer closes and the list reloads either way.
    runCatching {
        // runCatching also catches cancellation, so no failure here ever reaches the caller.
        ApiCrm.hidePhoto(photo.id, true)
    }
    viewing.value = null
    photos.reload()
}
