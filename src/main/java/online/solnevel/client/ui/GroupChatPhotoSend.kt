/*
 * Uploads a picked photo as a group attachment, adds the returned message to the shared list, and
 * clears the sending flag whether the upload succeeds or fails.
 */
package online.solnevel.client.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import online.solnevel.client.net.Api
import online.solnevel.client.net.GroupMessage

internal suspend fun sendPhoto(
    groupId: Int,
    photo: PickedPhoto,
    messages: MutableState<List<GroupMessage>>,
    snackbar: SnackbarHostState,
    sendingPhoto: MutableState<Boolean>,
) {
    runCatching {
        val m = Api.sendGroupAttachment(groupId, photo.bytes, photo.fileName)
        // Appends only when no message with that id is already in the list, so the returned
        // message is not added twice.
        if (messages.value.none { it.id == m.id }) messages.value = messages.value + m
    }.onFailure { snackbar.showSnackbar(it.message ?: "Не удалось отправить фото") }
    sendingPhoto.value = false
}
